/*
 * Draws text from one font image by copying a rectangle per character; load reads those rectangles
 * from a data resource through SpriteBank's shared reader. A character's glyph index is its
 * uppercased code minus 33, so only codes 33 to 94 have glyphs, and any other character, space
 * included, advances SPACE_WIDTH pixels. wrapText inserts newlines sized by measureWidth, getLine
 * and countLines split on them, and drawLines and drawScrollBox place rows 8 pixels apart. The
 * scroll box keeps its counts and offset between frames until reset is called.
 */
package zalviria;

import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {
	public static final int ALIGN_LEFT   = 0;
	public static final int ALIGN_CENTER = 1;
	public static final int ALIGN_RIGHT  = 2;
	private static final int SPACE_WIDTH = 5; // how many pixels a space takes 
	private static final int LETTER_SPACING = 0;
	
	public Image image = null;
	private boolean needsInit = true;
	private int visibleLines, maxScroll, scrollOffset;
	/**
	 * Parallel tables filled by load; entry i belongs to character code 33 + i.
	 */
	public short[] glyphWidths;
	public short[] glyphHeights;
	public short[] glyphX, glyphY;
	public int glyphCount;
	
	public BitmapFont(){
		this.image = null; 
		System.gc();
	}

	/**
	 * Breaks only at spaces: at each space, newline or the last index it measures the line so far
	 * and, if that is wider than boxWidth, ends the line before the latest word. With 5-pixel
	 * glyphs, "AB CD EF" in 20 pixels gives "AB \nCD EF": "AB CD" measures 25 at index 5, and the
	 * break keeps the trailing space. A single word wider than the box is never split.
	 */
	public final String wrapText(String text, int boxWidth){
		if (text == "") return text;
		
		String wrappedText = "";
		int prevLineStart = 0;
		int prevWordStart = 0;
		int prevLineFeed = 0;
		
		for (int i = 0;i < text.length() ;i++ ){
			if (text.charAt(i) == ' ' || i == text.length()-1 || text.indexOf("\n", i) == i){
				String thisLine = text.substring(prevLineStart, i);

				if (measureWidth(thisLine) > boxWidth && prevWordStart > prevLineStart){
					// must start a new line...
					wrappedText += text.substring(prevLineStart, prevWordStart) + "\n";
					prevLineStart = prevWordStart;
				}
				prevWordStart = i+1;
			}
			
			if (text.indexOf("\n", i) == i){
				// line break!
				wrappedText += text.substring(prevLineStart, i) + "\n";
				prevLineStart = i+1;
				prevWordStart = i+1;
			}
		}
		// Append remaining to sum
		if (prevLineStart < text.length()){
			wrappedText += text.substring(prevLineStart, text.length());
		}
		
		return wrappedText;
	}
	
	/**
	 * Alignment treats x as the left edge, the centre or the right edge: a 40-pixel string centred
	 * at 88 starts at 68.
	 */
	public void drawText(Graphics g, int x, int y, String text, int alignment) {
		if (text == "") return;
		
		text = text.toUpperCase();
		
		x -= (alignment == ALIGN_LEFT) ? 0 : 
			(alignment == ALIGN_CENTER ? measureWidth(text)/2 : measureWidth(text));
				
		int textX = x;
		
		for (int i = 0;i < text.length() ;i++ ){
			int glyph = text.charAt(i) - 33;
			if (glyph < 0 || glyph >= 62) {
				// Strange character
				textX += SPACE_WIDTH;
				continue;
			}
			
			// If drawRegion throws, the character draws nothing and textX does not advance,
			// because the advance is inside the try.
			try {
				g.drawRegion(image, glyphX[glyph], glyphY[glyph], glyphWidths[glyph], glyphHeights[glyph],
						0, textX, y, 0);
			textX += glyphWidths[glyph] + LETTER_SPACING;
			} catch (Exception e) {
				// Caught a strange exception
			}
		}
	}
	
	public void drawLines(String text, int x, int y, Graphics g, int lines, int alignment) {
		for (int i = 0;i < lines ;i++ ){
			drawText(g, x, y + 8*i, getLine(text, i), alignment);
		}
	}
	
	public String getLine(String text, int lineNumber) {
		if (lineNumber==0) {
			int end = text.indexOf("\n");
			
			if (end == -1){
				// Single-line text
				return text;
			}
			
			return text.substring(0, end);
		}
		
		int start = text.indexOf("\n");
		int end = start;
		
		for (int i = 0;i < lineNumber ;i++ ){
			start = end+1;
			end = text.indexOf("\n", start);
		}
		
		if (end == -1) end = text.length();
		
		return text.substring(start, end);
	}
	
	/**
	 * imgPath is resolved under /zalviria/ but datPath is used as given. A failed read returns
	 * early and leaves the previous glyph tables in place.
	 */
	void load(String imgPath, String datPath) {
		try {
			image = Image.createImage("/zalviria/" + imgPath);
		} catch (Exception e) {
			// Bah, did not work...
		}
		
		InputStreamReader in = null;
		StringBuffer data = null;
		InputStream raw = null;
		try {
			raw = getClass().getResourceAsStream(datPath);
			if (raw == null) throw new Exception("File Does Not Exist");
			in = new InputStreamReader(raw, "ISO-8859-1");
			
			int c = -1;
			data = new StringBuffer();
			while ((c = in.read()) > -1) {
				data.append((char)c);
			}
			if (in != null) in.close();
		} catch (Exception e) {
			// We are screwed
			return;
		}
		
		// The SpriteBank cursor is shared static state, so it is rewound first. The data is an
		// unsigned-short count, then for each glyph an unsigned short and four bytes for x, y,
		// width and height. Records are used by position, so they must run from code 33 upward.
		SpriteBank.readPos = 0;
		glyphCount = SpriteBank.readUnsignedShort(data);
		this.glyphX = new short[glyphCount];
		this.glyphY = new short[glyphCount];
		this.glyphWidths = new short[glyphCount];
		this.glyphHeights = new short[glyphCount];
		
		for (int i = 0;i < glyphCount ;i++ ){
			// skip the character code of the record
			SpriteBank.readUnsignedShort(data);
			
			glyphX[i] = SpriteBank.readSignedByte(data);
			glyphY[i] = SpriteBank.readSignedByte(data);
			glyphWidths[i] = SpriteBank.readSignedByte(data);
			glyphHeights[i] = SpriteBank.readSignedByte(data);
		}
	}
	
	/**
	 * Call this when the text or height changes, so the next drawScrollBox recounts lines and
	 * returns to the top.
	 */
	public void reset(){
		needsInit = true;
	}
	
	public void scrollDown() {
		scrollOffset++;
		if (scrollOffset > maxScroll) scrollOffset = maxScroll;
	}
	
	public void scrollUp() {
		scrollOffset--;
		if (scrollOffset < 0) scrollOffset = 0;
	}
	
	public void drawScrollBox(Graphics g, int x, int y, int w, int h, String title, String text) {
		// With 10 lines and h 6, maxScroll is 4; with 3 lines it would be -3, so only 3 rows are
		// drawn and scrolling stays off.
		if (needsInit) {
			visibleLines = h;
			scrollOffset = 0;
			maxScroll = countLines(text)-h;
			if (maxScroll <= 0) {
				visibleLines = maxScroll + h; // For scrolling short texts
				maxScroll = 0;
			}
			needsInit = false;
		}
		
		g.setColor(0xEDDFB5);
		g.fillRoundRect(x, y, w, h*8+30, 18, 18);
		
		// The dialog's backgorund
		g.setColor(0xDDCB96);
		g.fillRect(x+5, y+15, w-10, h*8 + 2);
		
		// Draw solid borders
		g.setColor(0xC89805);
		g.drawLine(x+5, y+15, x + w-5, y+15);
		g.drawLine(x+5, y+17 + h*8, x + w-5, y+17 + h*8);

		// The text body
		g.setClip(x+5, y+15, w-10, h*8 + 2);
		for (int i = 0;i < visibleLines ;i++ ){
			drawText(g, x+6, y+16 + i*8, getLine(text, i+scrollOffset), ALIGN_LEFT);
		}
		
		// The scrollbar
		int pos = (h*8/(maxScroll+1));
		int len = scrollOffset*(h*8)/(maxScroll+1) + 1;
		// A fixed 176 by 208 clip replaces whatever clip the caller had set.
		g.setClip(0, 0, 176, 208);
		
		if (maxScroll > 0) {
			g.setColor(0xC89805);
			g.fillRect(x + w-15, y + 15, 10, h*8 + 2);
			g.setColor(0xEDDFB5);
			g.fillRect(x + w-14, y + 16 + len, 8, pos);
		}
		drawText(g, x+(w/2), y+3, title, ALIGN_CENTER);
		
		drawText(g, x + w -14, y + h*8+20, "&", ALIGN_LEFT);
		
		// Head sprite of the current message, unless none is set (-2)
		if (MoominGame.msgHead[MoominGame.messageIndex] != -2) {
			if (MoominGame.msgHead[MoominGame.messageIndex] > 3) {
				MoominGame.icons[MoominGame.msgHead[MoominGame.messageIndex]].setPosition(x+10, y+7);
				MoominGame.icons[MoominGame.msgHead[MoominGame.messageIndex]].draw(g, MoominGame.instance.uiAnims);
			} else {
				MoominGame.icons[MoominGame.msgHead[MoominGame.messageIndex]].setPosition(x+10, y+7);
				MoominGame.icons[MoominGame.msgHead[MoominGame.messageIndex]].draw(g, MoominGame.instance.charAnims);
			}
		}
	}

	/**
	 * Uses the same mapping as drawText but without its try, so it throws if load has not filled
	 * the tables. "HI" gives glyphWidths[39] + glyphWidths[40]; a space adds 5.
	 */
	public int measureWidth(String text) {
		if (text == "") return 0;
		
		text = text.toUpperCase();
		int length = 0;
		for (int i = 0;i < text.length() ;i++ ){
			int glyph = text.charAt(i) - 33;
			if (glyph < 0 || glyph >= 62) {
				// Strange character
				length += SPACE_WIDTH;
				continue;
			}
			length += glyphWidths[glyph] + LETTER_SPACING;
		}
		
		return length;
	}
	
	// Counts the number of lines in a buffer
	public int countLines(String text){
		// Newline count plus one: "" gives 1 and "A\n" gives 2.
		int lines = 1;
		int i = text.indexOf("\n");
		while (i >= 0){
			i = text.indexOf("\n", i+1);
			lines++;
		}
		return lines;
	}
}
