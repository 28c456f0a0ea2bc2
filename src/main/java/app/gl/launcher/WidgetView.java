/*
 * Host view for a single app widget that shows the widget_error layout, inflated with the stored
 * context, whenever the framework asks for an error view.
 */
package app.gl.launcher;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.view.View;

public class WidgetView extends AppWidgetHostView {
    private Context context;
    public WidgetView(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected View getErrorView(){
        return inflate(context, R.layout.widget_error, null);
    }

    @Override
    public void setAppWidget(int id, AppWidgetProviderInfo info){
        super.setAppWidget(id, info);
    }
}
