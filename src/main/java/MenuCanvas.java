/*
 * Draws a full-screen list of ten text entries over a background image, and the up and down keys
 * move a highlight that wraps at both ends. Fire runs the highlighted entry: the first starts the
 * game, entries 1 to 8 ask the platform to open a web address, and the last shuts the game down,
 * then fills a shared configuration table and hands it to a manager object. Screens narrower than
 * 240 pixels get a smaller font, tighter rows and a background stretched to the screen width.
 */
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

public final class MenuCanvas
        extends Canvas
{
  /**
   * Index into menuItems of the highlighted row; keyPressed keeps it between 0 and 9.
   */
  private int selectedIndex = 0;
  private KlickSameTy game;
  private String[] menuItems = new String[10];
  private Image backgroundImage;
  private final Font menuFont;
  private String currentItem;
  private int itemX;
  private int itemY;
  private int topOffset;
  private int lineHeight;
  /**
   * MainMenuForm's More command opens this same address.
   */
  public static String siteUrl = "http://squares.example";
  
  /**
   * Null until the quit entry is chosen, which assigns a fresh table.
   */
  static Hashtable configHashTable;

  public MenuCanvas(KlickSameTy game)
  {
    setFullScreenMode(true);
    this.game = game;
    // A failed image load is ignored, which leaves backgroundImage null.
    try {
      this.backgroundImage = Image.createImage("/menubg.png");
    } catch (IOException ex) {
    }
    this.menuItems[0] = "Start Game";
    this.menuItems[1] = "More Game / Application";
    this.menuItems[2] = "Chat";
    this.menuItems[3] = "Music / MP3";
    this.menuItems[4] = "+18";
    this.menuItems[5] = "Palfinder";
    this.menuItems[6] = "Sitebox Free Wap Site";
    this.menuItems[7] = "Pixrate Picture Voting";
    this.menuItems[8] = "More";
    this.menuItems[9] = "Quit";
    // Narrow screens get the small font, 18-pixel rows and a scaled background; wider screens keep
    // the image at its own size.
    if (getWidth() < 240)
    {
      this.menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      this.itemX = 7;
      this.topOffset = 5;
      this.lineHeight = 18;
      
      int bgWidth = this.backgroundImage.getWidth();
      int bgHeight = this.backgroundImage.getHeight();
      int newWidth = getWidth();
      // The new height keeps the image's aspect ratio: a 240x320 image on a 176-wide screen
      // becomes 176 by 176*320/240 = 234, because integer division drops the fraction.
      int newHeight = newWidth * bgHeight / bgWidth;
      this.backgroundImage = scaleImage(this.backgroundImage, newWidth, newHeight);
    }
    else{
      this.menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
      this.itemX = 7;
      this.topOffset = 15;
      this.lineHeight = 25;
    }
  }
  
  protected final void paint(Graphics g)
  {
    g.drawImage(this.backgroundImage, 0, 0, 0);
    g.setColor(16777215);
    g.setFont(this.menuFont);
    
    for (int i = 0; i < this.menuItems.length; i++)
    {
      if (i == this.selectedIndex) {
        g.setColor(16766976);
      } else {
        g.setColor(16777215);
      }
      this.currentItem = this.menuItems[i];
      

      // Rows start one line below topOffset: with 18-pixel rows and an offset of 5, row 0 sits at
      // y 23 and row 9 at y 185.
      this.itemY = ((i + 1) * this.lineHeight + this.topOffset);

      g.drawString(this.currentItem, this.itemX, this.itemY, Graphics.TOP | Graphics.LEFT);
    }
  }
  
  protected final void keyPressed(int code)
  {
    // Key codes are mapped to game actions, so the device decides which physical keys count as up,
    // down and fire.
    switch (getGameAction(code)) {
   case Canvas.UP: 
     this.selectedIndex -= 1;
     if (this.selectedIndex < 0) {
      this.selectedIndex = (this.menuItems.length - 1);
     }
     break;
   case Canvas.DOWN: 
     this.selectedIndex += 1;
     if (this.selectedIndex > this.menuItems.length - 1) {
       this.selectedIndex = 0;
     }
     break;
   
   case Canvas.FIRE: 
     switch (this.selectedIndex) {
     case 0: 
       this.game.StartTheGame();
       break;
     case 1: 
       // Each web entry swallows ConnectionNotFoundException, so a refused request leaves the menu
       // unchanged.
       try {
         this.game.platformRequest("http://games.example");
       } catch (ConnectionNotFoundException ex) {}
       break;
     case 2: 
       try {
         this.game.platformRequest("http://chat.example");
       } catch (ConnectionNotFoundException ex) {}
       break;
     case 3: 
       try {
         this.game.platformRequest("http://music.example");
       }
       catch (ConnectionNotFoundException ex) {}
       break;
     case 4: 
       try {
         this.game.platformRequest("http://adult.example");
       } catch (ConnectionNotFoundException ex) {}
       break;
     case 5: 
       try {
         this.game.platformRequest("http://palfinder.example");
       }
       catch (ConnectionNotFoundException ex) {}
       break;
     case 6: 
       try {
         this.game.platformRequest("http://sitebox.example");
       }
       catch (ConnectionNotFoundException ex) {}
       break;
     case 7: 
       try {
         this.game.platformRequest("http://pixrate.example");
       }
       catch (ConnectionNotFoundException ex) {}
       break;
     case 8: 
       try {
         this.game.platformRequest(siteUrl);
       } catch (ConnectionNotFoundException ex) {}
       break;
     case 9: 
      // Quit destroys the game first, then builds the table, and returns before the repaint at the
      // end of the method.
      try {this.game.destroyApp(true);} catch (MIDletStateChangeException ex) {}
      
      configHashTable = new Hashtable();
      configHashTable.put("staticAdOnlyOnFailure", "false");
      configHashTable.put("zoneId", "YOUR_ZONE_ID");
      configHashTable.put("viewMandatory", "true");
      configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
      configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90"); // supported screen sizes
      configHashTable.put("staticAdPosition", "0");
      configHashTable.put("staticAdTemplate", "staticAd_end.txt");
      configHashTable.put("showAds", "true");

      VservManager vservManager = new VservManager(game, configHashTable);
      vservManager.showAtEnd();
      return;
     default:
      break;
    }
     break;
   default:
     break;
   }
    repaint();
  }
  /**
   * Nearest-neighbour resize: each target pixel copies the source pixel at the proportionally
   * scaled row and column with no blending, and the result is created with alpha processing on.
   */
  private static Image scaleImage(Image source, int width, int height) {
   int srcWidth = source.getWidth();
   int srcHeight = source.getHeight();
   int[] rgb = new int[srcWidth * srcHeight];
   source.getRGB(rgb, 0, srcWidth, 0, 0, srcWidth, srcHeight);
   int[] scaledRGB = new int[width * height];
   for (int i = 0; i < height; i++) {
    int dy = i * width;
    // The source row is computed before it is multiplied by srcWidth, so it stays a whole row:
    // when 320 rows are scaled to 234, target row 100 reads source row 100*320/234 = 136.
    int sy = i * srcHeight / height * srcWidth;
    for (int j = 0; j < width; j++) {
     int sx = j * srcWidth / width;
     scaledRGB[(dy + j)] = rgb[(sy + sx)];
    }
   }
   return Image.createRGBImage(scaledRGB, width, height, true);
  }
  
}
