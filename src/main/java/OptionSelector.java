/**
 * Holds a labelled cyclic choice: either a fixed list of option strings, or a numeric range shown
 * through a format in which "%MAX", "%MIN" and "%SEL" are replaced by the bounds and the current
 * index. next and previous wrap between min and max, and setIndex ignores values out of range.
 * While disabled, getIndex returns -1 and getValue returns an empty string. A selector built with
 * only a label stays disabled, and its navigation calls do nothing.
 */
final class OptionSelector
{
	public String label;
	
	private String[] options;
	private int current;
	private int min;
	private int max;
	private String format;
	private boolean enabled;

	OptionSelector(String label, String[] options)
	{
		init(label, options, 0, 0, null);
	}
	
	OptionSelector(String label)
	{
		init(label, null, 0, 0, null);
	}

	private final void init(String label,
					  String[] options,
					  int min,
					  int max,		
					  String format)
	{
		current = 0;
		this.min = 0;
		this.max = 0;
		this.options = null;
		enabled = false;
		
		this.label = label;
	
		if(options!=null)
		{
			this.min = 0;
			this.max = options.length-1;
			this.options = options;

			enabled = true;
		}
		else if(format!=null)
		{
			this.min = min;
			this.max = max;
			this.format = format;

			enabled = true;
		}
	}

	public final boolean isEnabled() { return enabled; }
	
	public final void next()
	{
		if(!enabled) return;
		current++;
		if(current>max)
		{
			current = min;
		}
	}

	public final void previous()
	{
		if(!enabled) return;
		current--;
		if(current<min)
		{
			current = max;
		}
	}

	public final void setIndex(int value)
	{
		if(!enabled) return;
		if(value<min) return;
		if(value>max) return;
		current = value;
	}

	public final int getIndex()
	{
		if(!enabled) return -1;
	
		return current;
	}
	
	public final String getValue()
	{
		String result = "";
		
		if(!enabled) return result;

		if(options!=null)
		{
			result = options[current];
		}
		else if(format!=null)
		{
			result =
				GraphicsUtil.replaceAll(
				GraphicsUtil.replaceAll(
				GraphicsUtil.replaceAll(
					format,
					"%MAX", max+""),
					"%MIN", min+""),
					"%SEL", current+"");
		}

		return result;
	}
}
