/*
 * Keeps a value of any type, a timestamp and an animation-paused flag in a fragment retained
 * across configuration changes.
 */
package pl.garrinix.acmobile_new;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class DataFragment<TaskReturn>  extends Fragment
{
	public TaskReturn mData;
	public long curTs = 0L;
	public boolean isAnimationPaused = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// retain this fragment
		setRetainInstance(true);
	}
}
