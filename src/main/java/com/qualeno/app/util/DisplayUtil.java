/*
 * Produces the names and summaries shown to the user for lights, groups, locations, scenes and
 * schedules. It also answers power, reachability and legacy questions for a single light or a
 * light collection. Empty names fall back to string resources, and the default location is named
 * after the current Wi-Fi network. Collection checks lock the collection while iterating over its
 * lights. The nested comparator sorts entities by the same display names these methods produce.
 */
package com.qualeno.app.util;

import android.content.Context;
import android.content.res.Resources;
import android.net.wifi.WifiManager;

import com.qualeno.app.scenes.Scene;
import com.qualeno.core.entity.CurrentNetwork;
import com.qualeno.core.entity.Entity;
import com.qualeno.core.entity.Group;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Light;
import com.qualeno.core.entity.LightCollection;
import com.qualeno.core.entity.LightEntity;
import com.qualeno.core.entity.LightTarget;
import com.qualeno.core.entity.Location;
import com.qualeno.core.entity.scheduling.Schedule;
import com.qualeno.core.util.Log;
import com.qualeno.lifx.beta.R;

import java.text.Collator;
import java.util.Comparator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class DisplayUtil {
    /**
     * Returns the second half of the serial. For odd lengths this is the longer half, so a
     * 5-character serial yields its last 3 characters.
     */
    public static String getSerialHalf(LUID id) {
        String s = id.getSerialNumber();
        return s.substring(s.length() / 2);
    }

    public static String getLightDisplayName(Context context, Light light) {
        String name = light.getName();
        // An empty or null name falls back to a resource string formatted with the serial half, so
        // unnamed lights still look different from each other.
        if (name == null || name.length() <= 0) {
            String serialHalf = getSerialHalf(light.getID());
            return context.getString(R.string.default_light_name, serialHalf);
        } else {
            return name;
        }
    }

    public static String getGroupDisplayName(Context context, Group group) {
        LUID id = group.getID();
        // Special group ids map to fixed resource labels before any stored name is considered. The
        // legacy id and the combined legacy/unconfigured id share one label.
        if (CurrentNetwork.UNCONFIGURED_GROUP_ID.equals(id)) {
            return context.getString(R.string.group_unconfigured);
        } else if (CurrentNetwork.LEGACY_GROUP_ID.equals(id)) {
            return context.getString(R.string.group_legacy);
        } else if (CurrentNetwork.LEGACY_UNCONFIG_COMBINED_ID.equals(id)) {
            return context.getString(R.string.group_legacy);
        } else {
            String name = group.getName();
            if (name == null || name.length() <= 0) {
                return context.getString(R.string.default_group_name);
            } else {
                return name;
            }
        }
    }

    public static String getWifiSsid(Context context) {
        // Reads the SSID of the current connection. A null or empty SSID becomes the
        // local-location label.
        final WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String ssid = wifiMgr.getConnectionInfo().getSSID();

        if (ssid == null || ssid.isEmpty()) {
            ssid = context.getString(R.string.location_local);
        } else if (ssid.matches("^\"(.*)\"$")) {
            Pattern pattern = Pattern.compile("^\"(.*)\"$");
            Matcher matcher = pattern.matcher(ssid);
            if (matcher.find()) {
                Log.d("Return Group: %s", matcher.group());
                ssid = ssid.replaceAll("^\"|\"$", "");
            } else {
                ssid = context.getString(R.string.location_local);
            }
        }

        return ssid;
    }

    public static String getLocationDisplayName(Context context, Location location) {
        // The default location takes the name of the current Wi-Fi network rather than a stored
        // name.
        if (LUID.DEFAULT_LOCATION_ID.equals(location.getID())) {
            String ssid = getWifiSsid(context);
            if (ssid == null) {
                ssid = context.getString(R.string.location_local);
            }
            return ssid;
        } else { // non-default location
            String name = location.getName();
            if (name == null || name.length() <= 0) {
                return context.getString(R.string.default_location_name);
            } else {
                return name;
            }
        }
    }

    /**
     * Dispatches on the runtime type. Scenes and any other entity use their own name, and a null
     * entity gives an empty string.
     */
    public static String getEntityDisplayName(Context context, Entity entity) {
        if (entity instanceof Light) {
            return getLightDisplayName(context, (Light) entity);
        } else if (entity instanceof Group) {
            return getGroupDisplayName(context, (Group) entity);
        } else if (entity instanceof Location) {
            return getLocationDisplayName(context, (Location) entity);
        } else if (entity instanceof Scene) {
            return entity.getName();
        } else {
            if (entity != null) {
                return entity.getName();
            }
            return "";
        }
    }

    public static boolean isPoweredOn(LightTarget target) {
        if (target != null) {
            // MIXED counts as powered on, just as ON does. A null target or any other state counts
            // as off.
            switch (target.getPowerState()) {
                case ON:
                case MIXED:
                    return true;
                default:
                    return false;
            }
        }
        return false;
    }

    public static boolean isEntityReachable(LightEntity entity) {
        return entity != null && isReachable(entity.getLightTarget());
    }

    public static boolean isReachable(LightTarget target) {
        // A single light reports its own reachability. A collection is reachable when any member
        // is. An empty collection, or any other kind of target, is not reachable.
        if (target instanceof Light) {
            return ((Light) target).getReachability().isReachable();
        } else if (target instanceof LightCollection) {
            // Holds the collection's monitor for the whole loop, so code that also synchronizes on
            // it cannot run in between the iteration steps.
            synchronized (target) {
                for (Light light : (LightCollection)target) {
                    if (light.getReachability().isReachable()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Same rule as isReachable: one member that was ever reachable is enough.
     */
    public static boolean wasEverReachable(LightTarget target) {
        if (target instanceof Light) {
            return ((Light)target).wasEverReachable();
        } else if (target instanceof LightCollection) {
            synchronized (target) {
                for (Light light : (LightCollection)target) {
                    if (light.wasEverReachable()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * A collection counts as legacy only when every light in it is, so an empty collection returns
     * true. Targets that are neither a light nor a collection return false.
     */
    public static boolean isLegacy(LightTarget target) {
        if (target instanceof Light) {
            return ((Light)target).isLegacy();
        } else if (target instanceof LightCollection) {
            synchronized (target) {
                for (Light light : (LightCollection)target) {
                    if (!light.isLegacy()) {
                        return false;
                    }
                }
                return true;
            }
        }

        return false;
    }

    public static String getWeekDaysSummary(Context ctx, Set<Schedule.WeekDay> days) {
        return getWeekDaysSummary(ctx.getResources(), days);
    }

    /**
     * Checks run in this order: exactly one day, all seven, none, exactly Monday to Friday,
     * exactly Saturday and Sunday. Anything else becomes a comma-separated list.
     */
    public static String getWeekDaysSummary(Resources res, Set<Schedule.WeekDay> days) {
        String daySummary = res.getString(R.string.schedule_day_none);
        boolean mon = days.contains(Schedule.WeekDay.MONDAY),
                tue = days.contains(Schedule.WeekDay.TUESDAY),
                wed = days.contains(Schedule.WeekDay.WEDNESDAY),
                thu = days.contains(Schedule.WeekDay.THURSDAY),
                fri = days.contains(Schedule.WeekDay.FRIDAY),
                sat = days.contains(Schedule.WeekDay.SATURDAY),
                sun = days.contains(Schedule.WeekDay.SUNDAY);

        if (days.size() == 1) {
            // The week-day array is indexed from Monday at 0 to Sunday at 6.
            if (mon)
                daySummary = res.getStringArray(R.array.schedule_week_days)[0];
            else if (tue)
                daySummary = res.getStringArray(R.array.schedule_week_days)[1];
            else if (wed)
                daySummary = res.getStringArray(R.array.schedule_week_days)[2];
            else if (thu)
                daySummary = res.getStringArray(R.array.schedule_week_days)[3];
            else if (fri)
                daySummary = res.getStringArray(R.array.schedule_week_days)[4];
            else if (sat)
                daySummary = res.getStringArray(R.array.schedule_week_days)[5];
            else if (sun)
                daySummary = res.getStringArray(R.array.schedule_week_days)[6];
        } else if (days.size() == 7) {
            daySummary = res.getString(R.string.schedule_day_everyday);
        } else if (days.size() == 0) {
            daySummary = res.getString(R.string.schedule_day_none);
        } else if (!sat && !sun && mon && tue && wed && thu && fri) {
            daySummary = res.getString(R.string.schedule_day_weekdays);
        } else if (!mon && !tue && !wed && !thu && !fri && sat && sun) {
            daySummary = res.getString(R.string.schedule_day_weekends);
        } else if (days.size() > 0 && days.size() < 7) {
            String daySum = mon ? String.format("%s, ", res.getString(R.string.schedule_day_mon)) : "";
            daySum += tue ? String.format("%s, ", res.getString(R.string.schedule_day_tue)) : "";
            daySum += wed ? String.format("%s, ", res.getString(R.string.schedule_day_wed)) : "";
            daySum += thu ? String.format("%s, ", res.getString(R.string.schedule_day_thu)) : "";
            daySum += fri ? String.format("%s, ", res.getString(R.string.schedule_day_fri)) : "";
            daySum += sat ? String.format("%s, ", res.getString(R.string.schedule_day_sat)) : "";
            daySum += sun ? String.format("%s, ", res.getString(R.string.schedule_day_sun)) : "";
            // For MONDAY, WEDNESDAY and SATURDAY, each short name is followed by ", ", and the
            // final two characters are then cut off. The names always come in Monday-to-Sunday
            // order, whatever order the set iterates in.
            daySummary = daySum.substring(0, daySum.length() - 2);
        }

        return daySummary;
    }

    /**
     * Orders entities by their display names using the default locale's Collator, so unnamed
     * lights and special groups sort by the label the user sees. Every element must be a
     * LightEntity, or compare throws ClassCastException.
     */
    public final static class AlphabeticEntityComparator implements Comparator {

        private final Collator collator;
        private final Context context;

        public AlphabeticEntityComparator(Context context) {
            // Keeps the application context, so a long-lived comparator does not hold on to an
            // activity.
            this.context = context.getApplicationContext();
            this.collator = Collator.getInstance();
        }

        @Override
        public int compare(Object o1, Object o2) {

            LightEntity model1 = (LightEntity)o1;
            LightEntity model2 = (LightEntity)o2;

            String name1 = DisplayUtil.getEntityDisplayName(context, model1);
            String name2 = DisplayUtil.getEntityDisplayName(context, model2);

            return collator.compare(name1, name2);
        }
    }
}
