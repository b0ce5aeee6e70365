/*
 * Configures a framework game activity for one title. It registers which local files are backed up
 * and synced to drive storage, and supplies the game name, available locales and a license string.
 * It also extends the settings screen. The native audio and game libraries load when the class is
 * initialized, and FMOD is started before the framework's onCreate and closed before its
 * onDestroy, so audio spans the activity's lifetime.
 */
package com.belrebex.tropico3;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.belrebex.framework.DriveFileInfo;
import com.belrebex.framework.DriveSyncManager;
import com.belrebex.framework.FeralGameActivity;
import com.belrebex.framework.PackageAsset;
import com.belrebex.framework.ResourceEntry;
import com.belrebex.framework.fragments.SettingsEntry;

import java.io.File;
import java.io.FileFilter;

import org.fmod.FMOD;

public class Tropico3Activity extends FeralGameActivity {
   @Override
   public final void onDriveSyncCreated(final DriveSyncManager config) {
      // The preferences folder is registered for backup as a zip, with no file filter and no drive
      // file info.
      config.registeredItems.add(new ResourceEntry("feral_backup/preferences.zip", "feral_app_support/preferences", false, null, null));
      config.wantsSync = true;

      String homeDirPath = "VFS/Local/AppData/ExSaves";
      File dir = config.appActivity.getExternalFilesDir(null);
      // Maps the "Saves" source to a relative save path under the app's external files directory;
      // getExternalFilesDir can return null when shared storage is unavailable.
      config.driveSources.put("Saves", new PackageAsset(homeDirPath, "Saves", dir));

      // Matches the game's Lua configuration files
      FileFilter tropicoConfigFileFilter = new FileFilter() {
         @Override
         public final boolean accept(File file) {
            // Names are compared case-insensitively, so any capitalization of either file name is
            // accepted.
            return file.getName().equalsIgnoreCase("arculat.lua") || file.getName().equalsIgnoreCase("UserConfig2.lua");
         }
      };

      config.wantsSync = true;
      String zipName = "Profile.zip";
      // The profile zip takes only the files the filter accepts, and its DriveFileInfo is given
      // the same zip name.
      config.registeredItems.add(new ResourceEntry("feral_drive/" + zipName, "feral_app_support/VFS/Local/AppData", true, tropicoConfigFileFilter, new DriveFileInfo(zipName, null)));
   }
   @Override
   public final String getGameName() {
      return "Tropico";
   }
   protected final String getLicenseKey() {
      return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmjHoGDd94B5X9BkNJMNNQI7jxxM4LHnxjAcWkIFU1a9DByJGhEKSKUK+ktfk0e7XJpJBoZG76H+i02JMP2yyYqrSvKQPnil0wAFiLct3adlIIBqnhNaHweca7cF4GL1hBISpHvYeAqAyTJLcPrq9wOIRDrtzUf0DxoZZPtyIfVS1a/l21m+d3eqrqPA5REC+GfcUAvcsl9Ltwqpn4WTPDSvhA6Qc2D5PsAwYIkvNZNiuaHI/Jd8raCz7OkWUlfiX4UAT6XnhdRstm0ejXhHqpBYQlfbIDyUAp5RODkfyF8wLFRtKYiOzJgIrpVA4pnUJxJdgeMMAqaJvF99vK2XhcQIDAQAB";
   }
   @Override
   public final String[] getAvailableLocales(Context context) {
      return context.getResources().getStringArray(R.array.available_locales);
   }
   @Override
   public final void addFeralNetPage() {
      super.addFeralNetPage();
      SettingsEntry header = new SettingsEntry();
      header.isHeader = true;
      header.titleResId = R.string.GenericUI_MenuTitleGeneral;
      // The header is appended to the entries before the general page is added.
      getOrCreateSettingsFragment().entries.add(header);
      getOrCreateSettingsFragment().addPreferencesPage(R.xml.settings_generic, 0, R.string.GenericUI_MenuTitleGeneral, "general");
      // The internal settings page is added when nativeGetBuildType returns false, or when the
      // "feralinternal" preference is true; an unset preference counts as false.
      if (!nativeGetBuildType() || PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("feralinternal", false))
         getOrCreateSettingsFragment().addPreferencesPage(R.xml.settings_internal, 0, R.string.feral_settings_internal, null);
   }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        FMOD.init(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        FMOD.close();
        super.onDestroy();
    }

   static {
      // Each library loads once per process; if either cannot be found, an UnsatisfiedLinkError is
      // thrown and the class fails to initialize.
      System.loadLibrary("fmod");
      System.loadLibrary("Tropico3");
   }
}
