package net.selrenia.android.SAC_RESOLVE;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class actMainTest {
	@Test
	public void opensWithStartingHint() {
		actMain act = Robolectric.buildActivity(actMain.class).setup().get();
		TextView tvHint = act.findViewById(R.id.wait_tv_hint);
		assertEquals(act.getString(R.string.actMain_msg_starting), tvHint.getText().toString());
	}
}
