package com.pelvevan.sdk.general;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HashesTest {

    @Test
    public void md5AndSha1GiveTheRealDigestsInLowercaseHex() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", PelveVanSdk.md5("abc"));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", PelveVanSdk.sha1("abc"));
    }
}
