/*
 * Drives WaveMap.parseStatus over three rounds and checks each item's severities, metric and
 * flashing flag.
 */
package com.velvedex.wave.abstractmap;

import static org.junit.Assert.*;

import com.velvedex.wave.applets.maplet.Maplet;

import org.junit.Test;

/**
 * The status rules that the live colours, flashing and the critical-event sound rest on.
 */
public class WaveMapTest
{
    @Test
    public void statusLinesGiveEachItemItsEntityAndDataSource()
    {
        WaveMap map = new WaveMap("t", new Maplet());
        map.parseMap("map w=10 h=10\nitem entity=A datasource=D\nitem entity=B\nitem entity=C\nitem x=1\n");
        MVisual a = map.getItemAt(0), b = map.getItemAt(1), c = map.getItemAt(2);

        // The "A,," line matches no item, since item a's key is "A,D"; the map's highest rises
        // from -1 to 4, so the call returns true.
        assertTrue(map.parseStatus("\nA,D,2.5,0,0,3,0,1,0\nB,,,0,1,0,0,0,0\nA,,9,0,0,0,0,0,9\n", true));
        assertEquals(4, a.highest);
        assertEquals(2, a.lowest);
        assertEquals("2.5", a.metric);
        assertEquals(1, b.highest);
        assertEquals(1, b.lowest);
        assertEquals(-1, c.highest);
        assertTrue(a.isFlashing() && b.isFlashing() && !c.isFlashing());

        assertFalse(map.parseStatus("\nA,D,2.5,0,0,3,0,1,0\nB,,,0,1,0,0,0,0\n", true));
        assertFalse(a.isFlashing());

        // With notify false the call returns false despite the rise to 5, and B, absent here,
        // resets to -1.
        assertFalse(map.parseStatus("\nA,D,5,0,0,0,0,0,1\n", false));
        assertEquals(5, a.highest);
        assertTrue(a.isFlashing());
        assertEquals(-1, b.highest);
        assertEquals(-1, b.lowest);
    }
}
