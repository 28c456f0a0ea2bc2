package g.app.gl.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

import app.gl.launcher.R;

/**
 * The launcher's 4x2 clock: time and date, kept current by the TextClocks themselves.
 */
public class SideClockWidget extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.clock_widget_side);
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }
}
