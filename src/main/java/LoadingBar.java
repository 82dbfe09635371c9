/*
 * Draws a loading screen: a black background, an optional centred logo, a 99-pixel progress bar
 * and lines of text taken from the MIDlet's application properties. setSize loads the logo and
 * messages and works out every position. drawProgress paints the static parts only while the dirty
 * flag is set, then fills the bar on every call. markDirty makes the next drawProgress repaint the
 * whole screen.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class LoadingBar
{
	private int width;
	private int height;

	private int topRatio;
	private int centerRatio;

	private int barY;
	private int barX;

	private int textY;
	
	private int logoY;
	private int logoX;

	private boolean dirty;

	private String[] messages;
	private Image logo;
	private int logoWidth, logoHeight;

	LoadingBar(int width, int height, MIDlet midlet)
	{
		this.width = 0;
		this.height = 0;
		// Both ratios are 16.16 fixed-point fractions applied with >>16: 32768 takes half of the
		// free height and 52428 takes about 0.8 of it.
		this.topRatio = 52428;
		this.centerRatio = 32768;
		
		dirty = true;
		
		setSize(width, height, midlet);
	}

	public final void setSize(int width, int height, MIDlet midlet)
		// SETSIZE ////////////////////////////////////////////////////////////
	{
		Font font;
		int fontHeight;

		font = Font.getDefaultFont();
		// One extra pixel per line gives spacing; drawProgress adds the same pixel, so the layout
		// here and the drawing there agree.
		fontHeight = font.getHeight()+1;
		
		// load logo
		logoWidth = 0;
		logoHeight = 0;
		// If the image is missing or unreadable, logo is null and both sizes are zero, so the
		// layout still works and drawing skips the image.
		try
		{
			logo = Image.createImage("/GomdeLogo.png");
			logoWidth = logo.getWidth();
			logoHeight = logo.getHeight();
		}
		catch(Exception e)
		{
			logo = null;
		}
		dirty = true;
		
		// load messages
		loadMessages(midlet);
		
		this.width = width;
		this.height = height;

		if(messages!=null)
		{
			// Free height excludes the message block at the bottom. With height 200, fontHeight 15
			// and two messages, (170*52428)>>16 gives barY 135; below, textY is 170*32768>>16 =
			// 85, and the logo is centred on that line.
			barY = ((height-(fontHeight*messages.length))*topRatio)>>16;
		}
		else
		{
			barY = (height*topRatio)>>16;
		}
		// Centres the 99-pixel bar inside; the border is drawn one pixel outside it on each side.
		barX = (this.width-99)/2;

		if(messages!=null)
		{
			textY = ((height-(fontHeight*messages.length))*centerRatio)>>16;
		}
		else
		{
			textY = (height*centerRatio)>>16;
		}
		
		logoX = (this.width-logoWidth)/2;
		logoY = textY-(logoHeight/2);
			
	}

	private final void loadMessages(MIDlet midlet)
	{
		int count, total;
		
		// Cleared first, so a null midlet, no properties or a failed read all leave messages null.
		messages = null;

		if(midlet==null) return;
		
		total = 0;
		try
		{
			// Counts consecutive keys starting at 1 and stops at the first missing one, so keys
			// after a gap are ignored.
			while(midlet.getAppProperty("GmodeLoadingText-"+(total+1))!=null)
			{
				total += 1;
			}

			if(total==0) return;
			
			messages = new String[total];

			for(count=0; count<total; count++)
			{
				messages[count] = midlet.getAppProperty("GmodeLoadingText-"+(count+1));
			}
		}
		catch(Exception e)
		{
			messages = null;
		}
	}
		

	public final void markDirty()
		// MARKDIRTY //////////////////////////////////////////////////////////
	{
		dirty = true;
	}

	public final void drawProgress(Graphics g,
				       int value,
				       int maximum)
		// DRAWPROGRESS ///////////////////////////////////////////////////////
	{
		Font font;
		int fontHeight;

		if(width<=0)
		{
			return;
		}

		// Clamping keeps the fill from running past the 99-pixel box.
		if(value>maximum) value = maximum;

		if(dirty)
		{
			font = Font.getDefaultFont();
			fontHeight = font.getHeight()+1;

			// black background
			g.setColor(0x000000);
			g.fillRect(0, 0, width, height);

			// logo
			if(logo!=null)
				g.drawImage(logo, logoX, logoY, Graphics.TOP | Graphics.LEFT);
			
			// box border
			g.setColor(0x428CAD);
			g.drawRect(barX-1, barY-1, 100, 3);

			// box inside
			g.setColor(0x634242);
			g.fillRect(barX, barY, 99, 2);

			// messages
			if(messages!=null)
			{
				g.setFont(font);
				g.setColor(0xFFFFFF);
				
				for(int count=0; count<messages.length; count++)
				{
					// Lines are placed upward from the bottom edge, so the last message sits one
					// line height above the bottom of the screen.
					g.drawString(messages[count], width/2, height-((messages.length-count)*fontHeight), Graphics.TOP | Graphics.HCENTER);
				}
			}
		
			dirty = false;
		}

		// progress bar
		g.setColor(0x6363FF);

		// Multiplying before dividing keeps integer precision: 50 of 200 gives 99*50/200 = 24
		// pixels. The fill is not cleared between calls, so it only grows until a dirty repaint.
		g.fillRect(barX, barY, 99*value/maximum, 2);
	}
}
