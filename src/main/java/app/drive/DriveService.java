/*
 * Holds the activity's Drive client for the folder and file tasks, which all reach it through
 * service.drive. initDrive builds the client at most once, and only when Drive sync is enabled and
 * the last signed-in account exists, is unexpired and has the drive.file scope. Otherwise the
 * client stays null and a later call tries again. The return value checks the sync setting again
 * each time, so turning sync off gives false even with a built client.
 */
package app.drive;

import com.belrebex.framework.FeralGameActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import java.util.Collections;
import java.util.Set;

public final class DriveService extends TaskRunner
{
    public Drive drive;
    // Set by DriveSyncManager and never read.
    public Object listener;
    /**
     * One shared Gson factory serves both the Drive client and the error paths of the tasks.
     */
    public static final GsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance();

    public DriveService(FeralGameActivity act)
    {
        super(act);
    }

    public final boolean initDrive()
    {
        if (drive == null)
        {
            final Drive.Builder builder;
            final NetHttpTransport transport = new NetHttpTransport();
            final FeralGameActivity act = activity;
            final GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(act);
            final boolean isDriveEnabled = act.isDriveSyncEnabled();

            // Each condition must hold; for example, an expired sign-in leaves drive null until a
            // later call finds a valid account.
            if (isDriveEnabled && account != null && account.getAccount() != null &&
                    !account.isExpired() && GoogleSignIn.hasPermissions(account, new Scope("https://www.googleapis.com/auth/drive.file")))
            {
                final Set<String> scopes = Collections.singleton("https://www.googleapis.com/auth/drive.file");
                final GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(act, scopes);
                credential.setSelectedAccount(account.getAccount());
                builder = new Drive.Builder(transport, JSON_FACTORY, credential);
                builder.setApplicationName(act.getPackageName());
                drive = builder.build();
            }
            else
            {
                drive = null;
            }
        }

        return activity.isDriveSyncEnabled() && drive != null;
    }
}
