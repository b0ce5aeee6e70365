/*
 * Stand-in for the push-token service (Play services' instance-id service and Firebase's servers),
 * which can't be had here. It plugs into firebase-messaging through the library's own seam: its
 * Registrar (declared in the manifest like any component registrar) registers it as the app's
 * FirebaseInstanceIdInternal, which FirebaseMessaging asks for the token. The token is computed
 * for this installation: a random id, kept in the app's preferences, and a digest of that id with
 * the app's sender id. It stays the same until deleteToken drops the id.
 */
package iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.Dependency;
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;

public final class LocalInstanceId implements FirebaseInstanceIdInternal
{
	public static final class Registrar implements ComponentRegistrar
	{
		@Override
		public List<Component<?>> getComponents()
		{
			return Collections.singletonList( Component.builder( FirebaseInstanceIdInternal.class )
				.add( Dependency.required( FirebaseApp.class ) )
				.factory( container -> new LocalInstanceId( container.get( FirebaseApp.class ) ) )
				.build() );
		}
	}

	static final int FLAGS = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

	private final SharedPreferences prefs;
	private final String senderId;

	LocalInstanceId( FirebaseApp app )
	{
		prefs = app.getApplicationContext().getSharedPreferences( "iid." + app.getPersistenceKey(), Context.MODE_PRIVATE );
		senderId = app.getOptions().getGcmSenderId();
	}

	@Override
	public synchronized String getId()
	{
		String id = prefs.getString( "id", null );
		if( id == null )
		{
			byte[] random = new byte[16];
			new SecureRandom().nextBytes( random );
			id = Base64.encodeToString( random, FLAGS );
			prefs.edit().putString( "id", id ).commit();
		}
		return id;
	}

	@Override
	public String getToken()
	{
		String id = getId();
		try
		{
			byte[] digest = MessageDigest.getInstance( "SHA-256" ).digest( ( id + ":" + senderId ).getBytes( StandardCharsets.UTF_8 ) );
			return id + ":" + Base64.encodeToString( digest, FLAGS );
		}
		catch( NoSuchAlgorithmException e )
		{
			throw new IllegalStateException( e );
		}
	}

	@Override
	public Task<String> getTokenTask()
	{
		// Completes at once with the locally computed token; the real service can fetch it from
		// the network first.
		return Tasks.forResult( getToken() );
	}

	@Override
	public synchronized void deleteToken( String senderId, String scope )
	{
		// Ignores senderId and scope and drops the installation id, so getId changes too; the real
		// call revokes just that sender's token.
		prefs.edit().remove( "id" ).commit();
	}

	/** Nothing to tell: the token changes only when its holder deletes it. */
	@Override
	public void addNewTokenListener( NewTokenListener listener )
	{
	}
}
