// Stand-in for the platform: a magnitude of the knowledge units.
package com.lanvebex.knowledge_itfs;

public interface IKweMagnitude {

	IKweUnit[] getUnits();

	IKweUnit getMKSUnit();

	String getName();
}
