package g.app.gl.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

import app.gl.launcher.R;

/**
 * The launcher's 2x2 clock: time and date centred, kept current by the TextClocks themselves.
 */
public class CenterClockWidget extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.clock_widget_center);
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }
}
