package kd.bos.olap

class TcpJobsTest : OlapJobsTest("kingdee.olap.shrek.tcp")
