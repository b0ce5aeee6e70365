package androidx.emoji2.text;

import com.belrebex.framework.PackageAsset;

/**
 * Links a backup to Drive: a is the name on Drive, b the PackageAsset of its source folder (null
 * for the package folder itself), c the local name and d the DriveItem once one is found.
 */
public final class t_2
{
	public Object a;
	public Object b;
	public Object c;
	public Object d;

	public t_2()
	{
	}

	/**
	 * The local name is the Drive name; the DriveItem stays unknown until a lookup finds it.
	 */
	public t_2(String name, PackageAsset source)
	{
		this.a = name;
		this.b = source;
		this.c = name;
		this.d = null;
	}
}
