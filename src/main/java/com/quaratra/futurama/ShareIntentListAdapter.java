package com.quaratra.futurama;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Lists the apps that take a share intent: each row of the given layout shows the app's icon and
 * name (views "icon" and "name", looked up by name).
 */
public class ShareIntentListAdapter extends ArrayAdapter<Object>
{
    private final Activity context;
    private final int layoutId;

    public ShareIntentListAdapter(Activity context, int layoutId, Object[] items)
    {
        super(context, layoutId, items);
        this.context = context;
        this.layoutId = layoutId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView != null ? convertView
                : context.getLayoutInflater().inflate(layoutId, parent, false);
        String packageName = context.getPackageName();
        ImageView icon = (ImageView) row.findViewById(context.getResources().getIdentifier("icon", "id", packageName));
        TextView name = (TextView) row.findViewById(context.getResources().getIdentifier("name", "id", packageName));

        ResolveInfo info = (ResolveInfo) getItem(position);
        PackageManager pm = context.getPackageManager();
        icon.setImageDrawable(info.loadIcon(pm));
        name.setText(info.loadLabel(pm));
        return row;
    }
}
