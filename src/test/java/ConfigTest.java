/*
 * Checks Config.isEnabledSetting: null, blank and " del " are off even with the flag true, " No "
 * is on with it true, "no" is off with it false, and a padded URL is on.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConfigTest
{
	@Test
	public void enabledSettingIsNonBlankTextOtherThanDelAndNoUnlessDefaulted()
	{
		assertFalse(Config.isEnabledSetting(null, true));
		assertFalse(Config.isEnabledSetting("   ", true));
		assertFalse(Config.isEnabledSetting(" del ", true));
		assertTrue(Config.isEnabledSetting(" No ", true));
		assertFalse(Config.isEnabledSetting("no", false));
		assertTrue(Config.isEnabledSetting(" http://localhost/more ", false));
	}
}
