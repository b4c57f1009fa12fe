/*
 * Plays a classpath audio resource over and over until it is marked attended: run does this on its
 * own thread with 4.5-second gaps, and play does it on the caller's thread with 1-second gaps.
 * playResource starts a clip and returns at once, and the clip closes itself when it stops, so the
 * sleeps alone set the spacing between repeats.
 */
package com.peltalia.pos.util;

import java.net.URL;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

public class PlayAudio implements Runnable
{
        String resource;
        /**
         * Volatile so that setAttended called from another thread ends the loop. Nothing resets
         * it, so once it is true, later calls to run or play return without playing until
         * setAttended(false).
         */
        volatile boolean attended = false;
        boolean ringing = false;

        public PlayAudio(String strResource) {
            resource = strResource;
        }

        @Override
        public void run() {
            try {
                 // ringing stays true for the whole loop and is cleared only on a normal exit; an
                 // exception, such as an interrupted sleep, leaves it true.
                 while(!attended) {
                     ringing = true;
                     playResource(this.getClass().getResource(resource));
                     Thread.sleep(4500);
                 }
                 ringing = false;
          } 
          catch(Exception e) {
              System.err.println(e.getMessage());   
          }
        }

        public void setResource(String strResource) {
            resource = strResource;
        }

        public void setAttended(boolean ba) {
            attended = ba;
        }

        public boolean isRinging(){
            return ringing;
        }
        
        public void playOnce(){
            playResource(this.getClass().getResource(resource));
        }
        
        /**
         * Blocks the calling thread until another thread calls setAttended(true).
         */
        public void play() {
            try {

                  while(!attended) {
                      playResource(this.getClass().getResource(resource));
                      Thread.sleep(1000);
                  }
            } 
            catch(Exception e) {
                System.err.println(e.getMessage());   
            }
        }
        
        /**
         * A resource that cannot be found gives a null URL, and the call then does nothing.
         * Unsupported formats or unavailable lines are only printed.
         */
        public static void playResource(URL url) {
          if(url == null) 
              return;

          try (AudioInputStream ais =
                    AudioSystem.getAudioInputStream( url );){

              Clip clip = AudioSystem.getClip();
              // Closing the line on STOP frees the clip's audio resources once playback ends,
              // because the caller keeps no reference to it.
              clip.addLineListener(new LineListener() {
                  @Override
                  public void update(LineEvent event) {
                      if (event.getType() == LineEvent.Type.STOP) {
                          event.getLine().close();
                      }
                  }
              });
              clip.open(ais);
              clip.start();
          } 
          catch(Exception e) {
              System.err.println(e.getMessage());   
          }
        }
    }
