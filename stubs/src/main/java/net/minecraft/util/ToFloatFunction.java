// Stand-in for Minecraft's ToFloatFunction: a float-valued function of a context.
package net.minecraft.util;

public interface ToFloatFunction<C> {
	float m_183321_(C context);

	float minValue();

	float maxValue();
}
