// Stand-in for androidx.activity.ComponentActivity.ReportFullyDrawnExecutorImpl (R8 name k_2): b is the pending runnable.
package androidx.activity;

public class k_2 {
    public Runnable b;
}
