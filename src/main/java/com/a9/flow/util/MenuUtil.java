/*
 * Builds and drives the navigation drawer that each menu activity shares. The static `menu` list
 * fixes which activities appear in the drawer and in what order. Row position maps to both an
 * activity class and a title from `R.array.menu_items`. `initDrawer` finds the drawer views in the
 * activity's current layout and fills them only if the list view exists. Clicks compare classes by
 * name, skip the activity already shown, count some menu choices, then close the drawer and start
 * the chosen activity.
 */
package com.a9.flow.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.a9.flow.R;
import com.a9.flow.activities.AboutActivity;
import com.a9.flow.activities.FlowActivity;
import com.a9.flow.activities.HelpActivity;
import com.a9.flow.activities.HistoryActivity;
import com.a9.flow.activities.NewSearchActivity;
import com.a9.flow.logging.FlowLog;
import com.a9.flow.metrics.MManager;

import java.util.ArrayList;
import java.util.List;

public class MenuUtil
{
   private static final String TAG = MenuUtil.class.getSimpleName();

   // Activities shown in the drawer, in menu order.
   private static final List<Class<?>> menu = new ArrayList<Class<?>>();
   /**
    * List position is the drawer row position, so the titles in `R.array.menu_items` must be kept
    * in this same order and be at least as many.
    */
   static
   {
      menu.add(FlowActivity.class);
      menu.add(NewSearchActivity.class);
      menu.add(HistoryActivity.class);
      menu.add(HelpActivity.class);
      menu.add(AboutActivity.class);
   }

   // Single place to check whether an activity is a menu item.
   static public boolean isMenuItem(Class<?> aClass)
   {
      // `contains` uses `Class.equals`, which is identity, unlike `isSameClass`, which compares
      // names.
      return (menu.contains(aClass));
   }

   /**
    * Returns the drawer even when the list view is absent, so the caller still gets the layout, or
    * null if the activity has no `drawer_layout`.
    */
   static public DrawerLayout initDrawer(final Activity activity)
   {
      ListView drawerListView = ((ListView)activity.findViewById(R.id.drawer_listview));
      DrawerLayout drawer = ((DrawerLayout)activity.findViewById(R.id.drawer_layout));

      if (drawerListView == null)
      {
         FlowLog.e(TAG, "Cannot init drawer");
      }
      else
      {
         initDrawerContent(activity, drawerListView, drawer);
      }
      return drawer;
   }

   private static void initDrawerContent(final Activity activity, final ListView drawerListView, final DrawerLayout drawer)
   {
      final String[] menuTitles = activity.getResources().getStringArray(R.array.menu_items);

      BaseAdapter listAdapter = new BaseAdapter()
      {

         @Override
         public View getView(int position, View convertView, ViewGroup parent)
         {
            // Rows are recycled, so a view is inflated only when the list has none to reuse.
            if (convertView == null)
            {
               convertView = activity.getLayoutInflater().inflate(R.layout.drawer_list_item, parent, false);
            }
            TextView textView = (TextView)convertView.findViewById(R.id.drawer_item_title);

            textView.setText(menuTitles[position]);

            // Bold the entry of the current activity.
            if (isSameClass(activity.getClass(), menu.get(position)))
            {
               textView.setTypeface(null, Typeface.BOLD);
            }
            else
            {
               textView.setTypeface(null, Typeface.NORMAL);
            }

            return convertView;
         }

         @Override
         public int getCount()
         {
            // The row count comes from `menu`, not from the titles array, so each position indexes
            // both.
            return menu.size();
         }

         @Override
         public Object getItem(int position)
         {
            // Rows carry no item object or id; the click listener works from position alone.
            return null;
         }

         @Override
         public long getItemId(int position)
         {
            return 0;
         }
      };

      drawerListView.setAdapter(listAdapter);
      drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id)
         {
            // Guards against positions beyond `menu`, such as extra rows; those only log a
            // warning.
            if (position < menu.size())
            {
               Class<?> launchActivityClass = menu.get(position);
               // If it's the current activity, don't relaunch it.
               if (!isSameClass(launchActivityClass, activity.getClass()))
               {
                  // Only New Search and History bump counters; History bumps a general counter
                  // plus a menu-specific one.
                  if (isSameClass(launchActivityClass, NewSearchActivity.class))
                  {
                     MManager.incrementCount("ClickCountSearchFromMenu");
                  }
                  else if (isSameClass(launchActivityClass, HistoryActivity.class))
                  {
                     MManager.incrementCount("ClickCountHistory");
                     MManager.incrementCount("ClickCountHistoryFromMenu");
                  }

                  Intent intent = new Intent(activity, launchActivityClass);
                  // For Flow, reuse the existing instance in the stack instead of creating a new one.
                  if (isSameClass(launchActivityClass, FlowActivity.class))
                  {
                     // With `CLEAR_TOP`, if Flow is already in the task, the activities above it
                     // are finished and that instance is brought forward.
                     intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                  }
                  // The drawer is closed before the launch so it is not left open in the current
                  // activity.
                  drawer.closeDrawer(Gravity.LEFT);
                  activity.startActivity(intent);
               }
            }
            else
            {
               FlowLog.w(activity.getClass().getSimpleName(), "Unknown menu item selected.");
            }
         }
      });
   }

   /** Compares two classes by name; false if either is null */
   static public boolean isSameClass(Class<?> c1, Class<?> c2)
   {
      // Name comparison; for example, `isSameClass(null, FlowActivity.class)` is false.
      return (c1 != null && c2 != null && c1.getName().equals(c2.getName()));
   }

   /**
    * Returns to Flow with `CLEAR_TOP` only when `extra` is null; this method does not finish or
    * stop the caller.
    */
   static public void goHomeIfExtraIsNull(Context context, Object extra)
   {
      if (extra == null)
      {
         Intent intent = new Intent(context, FlowActivity.class);
         intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         context.startActivity(intent);
      }
   }
}
