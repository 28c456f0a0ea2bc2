/*
 * App widget host that creates a WidgetView for every widget it hosts, so each widget gets that
 * class's custom error view; id allocation defers to the framework.
 */
package app.gl.launcher;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

public class WidgetHost extends AppWidgetHost{

    WidgetHost(Context context, int hostId) {
        super(context, hostId);
    }

    @Override
    public int allocateAppWidgetId(){
        return super.allocateAppWidgetId();
    }

    @Override
    protected WidgetView onCreateView(Context context, int appWidgetId, AppWidgetProviderInfo info) {
        return new WidgetView(context);
    }
}
