// Stand-in for Minecraft's ProfiledDuration: a running profiler event.
package net.minecraft.util.profiling.jfr.callback;

public interface ProfiledDuration {
	void m_185413_();
}
