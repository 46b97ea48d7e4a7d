package mr3.scheduler
