/*
 * Checks the wallpaper as the system sees it: the manifest entry the picker resolves, the resource
 * ids, and the engine the bound service hands out. The first two tests read the package manager
 * and resources directly; the last runs the engine through the host.
 */
package com.jalbedor.dojinc.owl.halloween;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.WallpaperInfo;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.service.wallpaper.WallpaperService;

import com.jalbedor.dojinc.owl.halloween.OwlWallpaperService.MyWallpaperEngine;
import com.jalbedor.dojinc.owl.halloween.OwlWallpaperService.MyWallpaperEngine.Theme;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

public class WallpaperServiceTest extends PhoneTest {
    /** Job 1: the picker finds the service through the manifest, with its label, description and thumbnail. */
    @Test
    public void wallpaperIsListed() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // The picker's query asks for services that answer the wallpaper action, with meta-data so
        // that WallpaperInfo can read the wallpaper's description.
        List<ResolveInfo> found = pm.queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
        assertEquals(1, found.size());
        assertEquals(OwlWallpaperService.class.getName(), found.get(0).serviceInfo.name);
        // Without BIND_WALLPAPER on the service the system will not bind it as a wallpaper.
        assertEquals(Manifest.permission.BIND_WALLPAPER, found.get(0).serviceInfo.permission);

        WallpaperInfo info = host.find();
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals(res.getString(R.string.app_name), info.loadLabel(pm).toString());
        assertEquals(res.getString(R.string.wallpaper_description), info.loadDescription(pm).toString());
        assertEquals(72, info.loadThumbnail(pm).getIntrinsicWidth());
    }

    /** The ids that aapt gives the resources are those that R.java holds. */
    @Test
    public void resourceIdsAreThoseOfR() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // getInt(null) reads each static field; its name must equal the entry name the resources
        // give for that id.
        for (Class<?> type : R.class.getClasses())
            for (Field field : type.getFields())
                assertEquals(field.getName(), res.getResourceEntryName(field.getInt(null)));
    }

    /** Job 2: the bound service gives the full engine, which loads the theme and follows the settings. */
    @Test
    public void serviceStartsTheEngine() throws Exception {
        start("size 720 1280; show");
        assertTrue(host.engine instanceof MyWallpaperEngine);
        // Waits for the background load for up to 6 s.
        waitUntil(loader::IsDataLoaded);
        assertEquals(Theme.WINTER_NIGHT, loader.GetTheme());

        // While shown, a committed preference change reaches the engine without a new show.
        host.step("set enable_touch false");
        assertFalse(engine.touchEnabled);
    }
}
