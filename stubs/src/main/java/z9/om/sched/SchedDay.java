// Stand-in for the Z9 platform: the SchedDay enum.
package z9.om.sched;

public enum SchedDay {
    SUN,
    MON,
    TUES,
    WED,
    THUR,
    FRI,
    SAT
}
