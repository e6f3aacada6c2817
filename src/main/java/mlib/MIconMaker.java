package mlib;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Draws lines of text onto a copy of an icon image and saves it as PNG.
 *
 */
public class MIconMaker
{
	/**
	 * Any failure, including an unreadable file or a bad color string, is rethrown as MException.
	 */
	public static void make
	(String fs1, String fs2, MIconMakerText text) throws MException	
	{
		try
		{
			mk(fs1, fs2, text);
		}	
		catch (Exception e)
		{
			throw new MException(e);
		}
	}
	
	
	private static void mk
	(String fs1, String fs2, MIconMakerText text) throws IOException
	{
       // Load source image
       BufferedImage bi1 = ImageIO.read( new File(fs1));

       // Create new (blank) image of the same size
       BufferedImage bi2 = new BufferedImage(
           bi1.getWidth(), bi1.getHeight(), BufferedImage.TYPE_INT_ARGB);
		
       // Paint the source image to the new image
       Graphics2D g2d = bi2.createGraphics();
       // The ARGB copy keeps the source's transparency under the drawn text.
       g2d.drawImage(bi1, 0, 0, null);
       
       // add text
       for (MIconMakerText.TextLine ln:text.getLines())
       {
    	   // Color.decode expects a form like "#RRGGBB".
    	   g2d.setColor(Color.decode(ln.iColor));
    	   
    	   Map <TextAttribute,Object> attrs = new HashMap<TextAttribute,Object>();
    	   attrs.put(TextAttribute.KERNING, TextAttribute.KERNING_ON);
    	   
    	   Font f1 = new Font(
	    		   "Arial",
	    		       ln.iStyle,
	    		       ln.iSize
    	   );
    	   
    	   Font f2 = f1.deriveFont(attrs);
    	   
    	   g2d.setFont(f2);
    	   g2d.setRenderingHint(
    			    RenderingHints.KEY_ANTIALIASING,
    			    RenderingHints.VALUE_ANTIALIAS_ON);
    	   
    	   // check for centered text, and compute the X adjustment, if any
    	   int x = ln.iX;
    	   int w = g2d.getFontMetrics(f2).
       			stringWidth(ln.iText);
    	   
    	   // An iX of -1 centers the line: a 64-pixel-wide image and 40-pixel-wide text give x =
    	   // 12.
    	   x = (x != -1)? x : (bi1.getWidth()-w)/2;
    	   
      	   // iY is the text baseline, not its top edge.
      	   g2d.drawString(
      			   ln.iText,
      			   x,
      			   ln.iY
      	   );
       }
       
       // Output is always PNG, whatever fs2's extension.
       g2d.dispose();
       // Save the new image
       ImageIO.write(bi2, "png", new File(fs2));
    } 
}
