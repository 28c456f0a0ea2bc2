package app.gl.launcher;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.view.View;

public class WidgetView extends AppWidgetHostView {
    private Context c;
    public WidgetView(Context context) {
        super(context);
        c = context;
    }

    @Override
    protected View getErrorView(){
        View v;
        v = inflate(c, R.layout.widget_error, null);
        return v;
    }

    @Override
    public void setAppWidget(int id, AppWidgetProviderInfo info){
        super.setAppWidget(id, info);
    }
}
