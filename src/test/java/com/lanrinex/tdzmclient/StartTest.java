package com.lanrinex.tdzmclient;

import static org.junit.Assert.*;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubs.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void start() throws Exception {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		System.out.println("PRP " + a.getPackageResourcePath());
		System.out.println(Engine.params);
		System.out.println(Engine.calls);
	}
}
