/*
 * Stand-in for the annotation of a Scala compiler plug-in that checks exceptions, which is not
 * served for Scala 2.12. It marks a method whose unchecked exceptions the plug-in would let pass;
 * without the plug-in it has no effect.
 */
package coop.plausible.nx

class UncheckedExceptions extends scala.annotation.StaticAnnotation
