package com.belrebex.tropico3;

import android.os.Bundle;
import android.preference.PreferenceManager;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.framework.StorageConfig;

import java.io.File;
import java.io.FileFilter;

import org.fmod.FMOD;

public class Tropico3Activity extends FeralGameActivity {
   @Override
   protected final void setupStorage(final StorageConfig config) {
      String prefsName = new StringBuilder().append("preferences").append(".zip").toString();
      config.archives.add(new StorageConfig.ArchiveEntry(new StringBuilder().append("feral_backup/").append(prefsName).toString(), new StringBuilder().append("feral_app_support/").append("preferences").toString(), false, null, null));
      config.backupEnabled = true;

      String homeDirPath = "VFS/Local/AppData/ExSaves";
      // getExternalFilesDir returns null when shared storage is unavailable, and that null is
      // passed on to the mapping.
      File dir = config.context.getExternalFilesDir(null);
      config.directories.put("Saves", new StorageConfig.DirectoryMapping(homeDirPath, "Saves", dir));

      // Matches the game's Lua configuration files
      FileFilter tropicoConfigFileFilter = new FileFilter() {
         @Override
         public final boolean accept(File file) {
            // Matches on the bare file name, ignoring case and parent directory; every other file
            // is rejected.
            return file.getName().equalsIgnoreCase("arculat.lua") || file.getName().equalsIgnoreCase("UserConfig2.lua");
         }
      };

      config.backupEnabled = true;
      // zipName is "Profile.zip", used both in the archive path "feral_drive/Profile.zip" and as
      // the descriptor's name.
      String zipName = new StringBuilder().append("Profile").append(".zip").toString();
      config.archives.add(new StorageConfig.ArchiveEntry(new StringBuilder().append("feral_drive/").append(zipName).toString(), new StringBuilder().append("feral_app_support/").append("VFS/Local/AppData").toString(), true, tropicoConfigFileFilter, new StorageConfig.ZipDescriptor(zipName, null)));
   }
   @Override
   protected final String getShortName() {
      return "Tropico";
   }
   @Override
   protected final String getLicenseKey() {
      return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmjHoGDd94B5X9BkNJMNNQI7jxxM4LHnxjAcWkIFU1a9DByJGhEKSKUK+ktfk0e7XJpJBoZG76H+i02JMP2yyYqrSvKQPnil0wAFiLct3adlIIBqnhNaHweca7cF4GL1hBISpHvYeAqAyTJLcPrq9wOIRDrtzUf0DxoZZPtyIfVS1a/l21m+d3eqrqPA5REC+GfcUAvcsl9Ltwqpn4WTPDSvhA6Qc2D5PsAwYIkvNZNiuaHI/Jd8raCz7OkWUlfiX4UAT6XnhdRstm0ejXhHqpBYQlfbIDyUAp5RODkfyF8wLFRtKYiOzJgIrpVA4pnUJxJdgeMMAqaJvF99vK2XhcQIDAQAB";
   }
   @Override
   protected final void initSettings() {
      super.initSettings();
      addSettingsSection(true, R.string.GenericUI_MenuTitleGeneral, 0, null);
      addSettingsSection(false, R.string.GenericUI_MenuTitleGeneral, R.xml.settings_generic, "general"); 
      // The internal section is added when nativeGetBuildType returns false, or when the
      // "feralinternal" preference is true; an unset preference counts as false.
      if (!nativeGetBuildType() || PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("feralinternal", false))
         addSettingsSection(false, R.string.feral_settings_internal, R.xml.settings_internal, null);
   }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // FMOD is initialised before the base activity's onCreate and closed before its onDestroy,
        // so FMOD stays open for the base activity's whole lifetime.
        FMOD.init(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        FMOD.close();
        super.onDestroy();
    }

   static {
      // Runs once when the class is initialised, before any instance exists, so both native
      // libraries are loaded before onCreate; fmod is loaded ahead of Tropico3.
      System.loadLibrary("fmod");
      System.loadLibrary("Tropico3");
   }
}
