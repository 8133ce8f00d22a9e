// Stand-in for the daimajia AndroidSwipeLayout library's ArraySwipeAdapter, which is not served:
// only the members AirMate calls. Subclasses build their rows in getView and hand each one to
// bind_view, which closes a row's swipe layout when the row is reused for another position.
package com.daimajia.swipe.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;

import com.daimajia.swipe.SwipeLayout;

import java.util.List;

public abstract class ArraySwipeAdapter<T> extends ArrayAdapter<T>
{
    public ArraySwipeAdapter(Context context, int resource, List<T> objects)
    {
        super(context, resource, objects);
    }

    // Id of the SwipeLayout inside the row of the given position.
    public abstract int getSwipeLayoutResourceId(int position);

    public void bind_view(View view, int position)
    {
        int id = getSwipeLayoutResourceId(position);
        View found = view.findViewById(id);
        if (!(found instanceof SwipeLayout)) return;
        SwipeLayout swipe_layout = (SwipeLayout)found;

        // The position the row showed last is kept on the layout, keyed by the layout's own id; a row
        // that is rebound for the same position (a data refresh) stays as the user left it.
        Object last = swipe_layout.getTag(id);
        if (last == null || (Integer)last != position) swipe_layout.close();
        swipe_layout.setTag(id, position);
    }
}
