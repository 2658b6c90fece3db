/*
 * Forwards a recommend-click statistic to the client. A receiver registered on
 * "com.cydalin.statistics.recommend" reads a counter from the "statistics" preferences, resets it
 * to 0, and sends a statistics notify carrying that counter plus one. Get and set commands do
 * nothing, and close unregisters the receiver.
 */
package com.cydalin.mobilego.daemon.cmd.target;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.cydalin.mobilego.daemon.cmd.impl.Action;
import com.cydalin.mobilego.daemon.cmd.impl.ICmd;
import com.cydalin.mobilego.daemon.cmd.impl.QueryElement;
import com.cydalin.mobilego.daemon.target.ITarget;

public class StatisticsCmdManager extends TargetCmdManager {

    private BroadcastReceiver recommendReceiver = null;
    private Context context;

    public StatisticsCmdManager(Context context) {
        super(context);
        this.context = context;
        recommendReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ITarget.TStatistics statistics = new ITarget.TStatistics();
                if (intent.getAction().equalsIgnoreCase("com.cydalin.statistics.recommend")) {
                    // The counter defaults to 0 when absent. It is reset with commit, which writes
                    // synchronously before the notify is sent.
                    SharedPreferences sp = context.getSharedPreferences("statistics", Context.MODE_PRIVATE);
                    int recommend = sp.getInt("recommend", 0);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putInt("recommend", 0);
                    editor.commit();
                    // A stored 2 gives clickRecommend "3", and a missing counter gives "1". In
                    // both cases the stored value is now 0.
                    statistics.clickRecommend = String.valueOf(recommend + 1);
                    try {
                        // A failed notify is swallowed after the counter has already been reset.
                        getCmdManager().writerNotify(null, TargetType.statistics, statistics, null);
                    } catch (Exception e) {
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.cydalin.statistics.recommend");
        context.registerReceiver(recommendReceiver, filter);
    }

    @Override
    public void close() {
        // The null check keeps a repeated close from unregistering twice.
        if (recommendReceiver != null) {
            context.unregisterReceiver(recommendReceiver);
            recommendReceiver = null;
        }
        super.close();
    }

    @Override
    protected TargetType getTargetType() {
        // No target type is reported; the receiver names TargetType.statistics directly when it
        // notifies.
        return null;
    }

    @Override
    protected void reponseGet(ICmd cmd) throws Exception {
    }

    @Override
    protected void reponseSet(ICmd cmd, QueryElement qe, Action action) throws Exception {
    }
}
