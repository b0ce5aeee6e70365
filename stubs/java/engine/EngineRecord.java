/*
 * Stand-in for the native engine's side of the JNI calls: the C stand-in in stubs/native
 * (libTropico3.so) reports every native call here, by name and with its arguments, in order.
 */
package engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class EngineRecord
{
	public static final class Call
	{
		public final String name;
		public final Object[] args;

		Call( String name, Object[] args )
		{
			this.name = name;
			this.args = args;
		}

		@Override
		public String toString()
		{
			return name + Arrays.deepToString( args ).replace( '[', '(' ).replace( ']', ')' );
		}
	}

	private static final List<Call> calls = new ArrayList<>();

	private EngineRecord() {}

	public static synchronized void record( String name, Object[] args )
	{
		calls.add( new Call( name, args ) );
	}

	public static synchronized List<Call> calls()
	{
		return new ArrayList<>( calls );
	}

	/** The calls of one native method, in order. */
	public static synchronized List<Call> calls( String name )
	{
		List<Call> found = new ArrayList<>();
		for( Call call : calls )
		{
			if( call.name.equals( name ) )
			{
				found.add( call );
			}
		}
		return found;
	}

	public static synchronized void clear()
	{
		calls.clear();
	}
}
