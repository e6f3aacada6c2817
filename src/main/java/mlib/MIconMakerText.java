package mlib;

import java.util.ArrayList;

/**
 * A container for the text to place on an icon using MIconMaker.mk()
 *
 */
public class MIconMakerText 
{

	/**
	 * Lines are drawn in insertion order, so later lines paint over earlier ones.
	 */
	private ArrayList <TextLine> iLines = new ArrayList <TextLine>();
	
	public MIconMakerText() // note that Java requires an explicit constructor if telescoping ctors are used
	{
		
	}


	public MIconMakerText(String text, String color, int style, int size, int x, int y)
	{
		this();
		addLine(text, color, style, size, x, y);
	}
	
	
	public void addLine(String text, String color, int style, int size, int x, int y)
	{
		iLines.add(new TextLine(text, color, style, size, x, y));
	}
	
	
	/**
	 * Returns the live list, so changes made by the caller alter what is drawn.
	 */
	public ArrayList <TextLine> getLines()
	{
		return iLines;
	}
	


    public class TextLine 
	{
		
    	 public String iText;
    	 public String iColor;
    	 int iStyle;
    	 int iSize;
    	 int iX;
    	 int iY;
    	 
    	 
    	 TextLine(String text, String color, int style, int size, int x, int y)
    	 {
    		iText = text;
    	 	iColor = color;  //Format color as #RRGGBB string
    	 	iStyle = style;  // Font.PLAIN, BOLD etc
    	 	iSize = size;
    	 	// An x of -1 asks MIconMaker to center the line.
    	 	iX = x;
    	 	iY = y;
    	 }
    }
}
