/*
 * Shows an image, loaded from the class path by the given name, in a borderless window centred on
 * the screen. A background thread then sleeps for the given number of seconds and closes the
 * window on the Swing event thread.
 */
import java.awt.BorderLayout;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

//==========================================
// Splash Screen Class
//==========================================

public class SplashScreen extends JWindow
   {
   /**
    * Run through invokeAndWait so that hiding and disposing happen on the event thread, not the
    * sleeping thread.
    */
   final Runnable closerRunner = new Runnable()
      {
      public void run()
         {
         setVisible(false);
         dispose();
         }
      };

   Runnable waitRunner = new Runnable() 
      {
      public void run() 
         {
         try 
            { 
            // The delay is in seconds; for example, 3 sleeps 3000 ms.
            Thread.sleep(iDelay*1000); 
            SwingUtilities.invokeAndWait( closerRunner );
            } 
         catch (Exception e)
            {
            e.printStackTrace();
            // can catch InvocationTargetException or InterruptedException
            }
         }
      };

   int iDelay;
   
   // allow splash screen displaying (iSplashScreenTime) second
   public SplashScreen(String szFileName, int iSplashScreenTime)
      {
      iDelay = iSplashScreenTime;

      URL url = getClass().getResource(szFileName);
      // When the resource is not found, the constructor returns before the thread starts, so no
      // window is shown.
      if (url != null)
         {
         ImageIcon icon = new ImageIcon(url);
         if (icon != null)
            {
            JLabel label = new JLabel(icon);
            setSize(icon.getIconWidth(),icon.getIconHeight());
            getContentPane().add(label, BorderLayout.CENTER);
            setLocationRelativeTo(null);
            setVisible(true);
            }
         else
            return;
         }
      else
         return;

      Thread splashThread = new Thread(waitRunner, "SplashThread");
      splashThread.start();
      }
   }
