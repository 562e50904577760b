package pl.garrinix.acmobile_new;

public final class BuildConfig
{
	public final static boolean DEBUG = false;
}
