/*
 * Checks R against the packaged resources. For every static int field in each nested class except
 * styleable, the resource's type name must equal the class name and its entry name must equal the
 * field name. Styleable arrays hold attribute ids, so three entries of the ad view styleable are
 * checked by looking up the attribute at each index constant.
 */
package com.selvoro.talking.account1.TalkingandAnsweringJennaBot;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceTableTest {

	@Test
	public void everyFieldOfRNamesThePackagedResourceOfItsTypeAndName() throws Exception {
		Resources resources = RuntimeEnvironment.getApplication().getResources();
		int checked = 0;
		for (Class<?> type : R.class.getClasses()) {
			if (type == R.styleable.class) {
				continue;
			}
			for (Field field : type.getFields()) {
				if (Modifier.isStatic(field.getModifiers()) && field.getType() == int.class) {
					int id = field.getInt(null);
					assertEquals(field.toString(), type.getSimpleName(), resources.getResourceTypeName(id));
					assertEquals(field.toString(), field.getName(), resources.getResourceEntryName(id));
					checked++;
				}
			}
		}
		int[] styleable = R.styleable.com_admob_android_ads_AdView;
		assertEquals("backgroundColor", resources.getResourceEntryName(styleable[R.styleable.com_admob_android_ads_AdView_backgroundColor]));
		assertEquals("keywords", resources.getResourceEntryName(styleable[R.styleable.com_admob_android_ads_AdView_keywords]));
		assertEquals("refreshInterval", resources.getResourceEntryName(styleable[R.styleable.com_admob_android_ads_AdView_refreshInterval]));
		// The total pins how many fields were checked, so adding or removing a resource means
		// updating this number.
		assertEquals(255, checked);
	}
}
