/*
 * Construction loads the logo and back images and a prefetched MIDI intro player; I/O, media and
 * state exceptions are swallowed, leaving any unset field null.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SaveFile
{
 Image logoImage;
 Image backImage;
 int markerX=24;
 int markerY=125;
 int buttonWidth = 96, buttonHeight = 130;
 int barWidth = 160, barHeight = 124;
 int progress;
 Player introPlayer;

 public SaveFile()
 {
  try
  {
   logoImage = Image.createImage("/mobileLogo.png");
   backImage = Image.createImage("/back.png");
   // createPlayer returns a player or throws, so the body runs at most once.
   while (introPlayer == null)
   {
    introPlayer = Manager.createPlayer("".getClass().
            getResourceAsStream("/mm.mid"), "audio/midi");
    introPlayer.realize();
    introPlayer.prefetch();
   }
  } catch (IllegalStateException ise) {
  } catch (IOException ioe) {
  } catch (MediaException me) {
  }
 }

}
