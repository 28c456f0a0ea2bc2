package app.gl.launcher;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

/**
 * A widget host whose views are WidgetView instances, so a failed widget shows the widget_error
 * layout.
 */
public class WidgetHost extends AppWidgetHost{

    WidgetHost(Context c, int i) {
        super(c, i);
    }

    @Override
    public int allocateAppWidgetId(){
        return super.allocateAppWidgetId();
    }

    @Override
    protected WidgetView onCreateView(Context c, int i, AppWidgetProviderInfo info) {
        WidgetView v = new WidgetView(c);
        return v;
    }
}
