/*
 * A Robolectric shadow for SearchManager that builds an activity's SearchableInfo from manifest
 * meta-data. If the activity carries no searchable entry, the target named by its
 * default_searchable is used instead. That name is looked up on the activity first, then on the
 * application, and is resolved in the same package. SearchableInfo then parses the chosen
 * activity's searchable XML.
 */
package com.lanlalio.app;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSearchManager;

/**
 * The system's part of SearchManager, which Robolectric leaves out: an activity's searchable
 * configuration is its own android.app.searchable, else the one its android.app.default_searchable
 * (on the activity or the application) names.
 */
@Implements(SearchManager.class)
public class SystemSearchables extends ShadowSearchManager {

    /**
     * GET_META_DATA is passed on every lookup, because without it the returned info has no
     * metaData bundle.
     */
    @Implementation
    @Override
    protected SearchableInfo getSearchableInfo(ComponentName component) {
        try {
            Context context = RuntimeEnvironment.getApplication();
            PackageManager packages = context.getPackageManager();
            ActivityInfo activity = packages.getActivityInfo(component, PackageManager.GET_META_DATA);
            Bundle meta = activity.metaData;
            // The activity's own searchable entry wins; the default_searchable lookup runs only
            // when it is missing.
            if (meta == null || !meta.containsKey("android.app.searchable")) {
                Bundle application = packages.getApplicationInfo(component.getPackageName(), PackageManager.GET_META_DATA).metaData;
                String target = meta != null && meta.containsKey("android.app.default_searchable")
                        ? meta.getString("android.app.default_searchable") : application.getString("android.app.default_searchable");
                // The target is resolved as a class in the component's own package, and its
                // meta-data is read the same way.
                activity = packages.getActivityInfo(new ComponentName(component.getPackageName(), target), PackageManager.GET_META_DATA);
            }
            // Parses the XML resource that the activity's android.app.searchable meta-data names,
            // for user id 0.
            return SearchableInfo.getActivityMetaData(context, activity, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown component or target yields null instead of an exception.
            return null;
        }
    }
}
