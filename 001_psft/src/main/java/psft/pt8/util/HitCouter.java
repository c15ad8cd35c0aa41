package psft.pt8.util;

import java.io.Serializable;

/**
 * Hit and duration totals of one site or servlet, with the values of the last one-minute sample.
 * The domain monitor locks the object while it reads or writes the fields.
 */
public class HitCouter implements Serializable
{
	public int m_hit = 0;
	public int m_hit_last = 0;
	public int m_hit_last_sampletime = 0;
	public int m_active_objects = 0;

	public long m_duration_ms = 0;
	public long m_duration_ms_last = 0;
	public long m_duration_ms_last_sampletime = 0;

	public HitCouter()
	{
	}
}
