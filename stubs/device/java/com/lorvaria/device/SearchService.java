// Device stand-in: the phone's search service, which Robolectric leaves out (its SearchManager
// knows no searchable activity). Like the system's, it reads the searchable configuration that an
// activity names in the manifest, its own or that of its default searchable activity.
// Registered in robolectric.properties.
package com.lorvaria.device;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.xmlpull.v1.XmlPullParser;

@Implements(SearchManager.class)
public class SearchService {
    @Implementation
    protected SearchableInfo getSearchableInfo(ComponentName component) throws PackageManager.NameNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager packageManager = context.getPackageManager();
        // An unknown component throws NameNotFoundException out of here, where the system's lookup
        // logs it and returns null.
        ActivityInfo activity = packageManager.getActivityInfo(component, PackageManager.GET_META_DATA);
        XmlResourceParser xml = activity.loadXmlMetaData(packageManager, "android.app.searchable");
        // Only the activity's meta-data is checked for default_searchable; the system also falls
        // back to the application's.
        if (xml == null && activity.metaData != null && activity.metaData.getString("android.app.default_searchable") != null) {
            String target = activity.metaData.getString("android.app.default_searchable");
            component = new ComponentName(activity.packageName, target.startsWith(".") ? activity.packageName + target : target);
            activity = packageManager.getActivityInfo(component, PackageManager.GET_META_DATA);
            xml = activity.loadXmlMetaData(packageManager, "android.app.searchable");
        }
        if (xml == null) {
            return null;
        }
        return ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
                ClassParameter.from(Context.class, context), ClassParameter.from(XmlPullParser.class, xml),
                ClassParameter.from(ComponentName.class, component));
    }
}
