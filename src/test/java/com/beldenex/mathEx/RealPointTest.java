package com.beldenex.mathEx;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

class RealPointTest
{
	@Test
	void arithmeticLeavesOperandsAlone()
	{
		RealPoint a = new RealPoint(3, 4), b = new RealPoint(1, -2);
		RealPoint sum = a.add(b), diff = a.subtract(b);

		// (3, 4) + (1, -2) is (4, 2), and (3, 4) - (1, -2) is (2, 6).
		assertTrue(sum.isSamePoint(new RealPoint(4, 2)));
		assertTrue(diff.isSamePoint(new RealPoint(2, 6)));
		assertTrue(a.isSamePoint(new RealPoint(3, 4)), "add and subtract return new points");
		// scale changes a itself: (3, 4) becomes (6, 8), and 36 + 64 is 100.
		a.scale(2);
		assertEquals(100.0, a.distanceSq(0, 0));
	}

	@Test
	void serializedPointReadsBackEqual() throws Exception
	{
		// A round trip through Java serialization, entirely in memory.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			out.writeObject(new RealPoint(1.5, -2.25));
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())))
		{
			assertTrue(((RealPoint) in.readObject()).isSamePoint(new RealPoint(1.5, -2.25)));
		}
	}
}
