package psft.pt8.joa;

/**
 * Description of one property or key of a component interface.
 */
public interface ICIPropertyInfo extends IObject
{
	public IObject getPropertyInfoCollection();
	public String getName();
	public String getRecordName();
	public String getFieldName();
	public String getLabelLong();
	public String getLabelShort();
	public boolean getIsCollection();
	public long getType();
	public long getFormat();
	public boolean getKey();
	public boolean getRequired();
	public boolean getXlat();
	public boolean getYesno();
	public boolean getPrompt();
	public long getLength();
	public long getDecimalPosition();
	public boolean getIsReadOnly();
}
