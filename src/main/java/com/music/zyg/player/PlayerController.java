package com.music.zyg.player;

import android.annotation.SuppressLint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.SeekBar;

import com.music.zyg.utils.Utils;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * @category 音频播放器
 */
public class PlayerController implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
    public MediaPlayer mediaPlayer;                                                                     //媒体播放器
    private SeekBar seekBar;
    /**
     * Its thread ticks until stop() cancels it.
     */
    private Timer mTimer = new Timer();
    private UpdatePlayProgress mPlayProgressInter = null;                                               // 更新播放进度UI回调

    /**
     * 定时器，每隔一秒发送一次消息
     */
    TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            // A tick already running when stop() cancels the timer holds the lock that stop()
            // waits for, so it never sees a released or null player.
            synchronized (PlayerController.this) {
                if (mediaPlayer == null)
                    return;
                // Skips ticks while the thumb is held, so timer updates don't fight the drag. UI
                // work is posted to the handler because this runs on the timer thread.
                if (mediaPlayer.isPlaying() && seekBar.isPressed() == false) {
                    handler.sendEmptyMessage(0); // 发送消息
                }
            }
        }
    };


    /**
     * 接收timerTask发送的消息并更新seekBar
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (mediaPlayer != null) {
                int position = mediaPlayer.getCurrentPosition();
                int duration = mediaPlayer.getDuration();

                // Guards the division against a zero or negative duration.
                if (duration > 0) {
                    // Maps milliseconds to bar units, e.g. max 100, position 90000, duration
                    // 180000 gives 50.
                    long pos = seekBar.getMax() * position / duration;
                    seekBar.setProgress((int) pos);
                }
                // Also called when duration is not positive, and then the bar is left unchanged.
                mPlayProgressInter.updateProgress(duration, position);
            }

        }
    };

    /**
     * @param seekBar           拖动条
     * @param mPlayProgressInter 播放进度与播放完成的回调
     */
    public PlayerController(SeekBar seekBar, UpdatePlayProgress mPlayProgressInter) {
        this.mPlayProgressInter = mPlayProgressInter;
        this.seekBar = seekBar;
        seekBar.setOnSeekBarChangeListener(new SeekBarChangeEvent());
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setLooping(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 每隔1秒发送一次消息
        mTimer.schedule(timerTask, 0, 1000);
    }

    /**
     * 播放
     */
    public void play() {
        mediaPlayer.start();
    }

    /**
     * @param url 网络地址
     */
    public void playUrl(final String url) {
        // prepare() blocks, so it runs on a new thread. Playback does not start here: onPrepared
        // sets the flag, and play() must be called afterwards. Errors are only logged and no
        // callback fires. The thread keeps its own reference, so a stop() meanwhile leaves it a
        // released player, whose calls throw IllegalStateException.
        Log.d("TestData", Utils.getUtf8Url(url));
        final MediaPlayer player = mediaPlayer;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Returns the player to its idle state so a new source can be set, whatever
                    // state it was in.
                    player.reset();
                    player.setDataSource(url);
                    player.setLooping(false);
                    player.prepare();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    Log.d("TestData", "播放失败:" + e.toString());
                } catch (SecurityException e) {
                    e.printStackTrace();
                    Log.d("TestData", "播放失败:" + e.toString());
                } catch (IllegalStateException e) {
                    Log.d("TestData", "2222");
                    e.printStackTrace();
                    Log.d("TestData", "播放失败:" + e.toString());
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d("TestData", "播放失败:" + e.toString());
                }
            }
        }).start();
    }

    /**
     * 暂停播放
     */
    public void pause() {
        mediaPlayer.pause();
    }

    /**
     * 停止播放
     */
    public synchronized void stop() {
        // After this the player and the timer are gone, and play and pause calls hit a null
        // player.
        mTimer.cancel();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d("mediaPlayer", "onPrepared");
        isHavePrepared = true;
        // Pushes one progress update right away rather than waiting for the next timer tick.
        handler.sendEmptyMessage(0);
    }

    public boolean getIsHavePrepared() {
        return isHavePrepared;
    }

    private boolean isHavePrepared = false;

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d("mediaPlayer", "onCompletion");
        mPlayProgressInter.completeProgress();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (isHavePrepared) {
            seekBar.setSecondaryProgress(percent);
            // Only used in the log line below; a stream may report no duration.
            int duration = mediaPlayer.getDuration();
            int currentProgress = duration > 0 ? seekBar.getMax()
                    * mediaPlayer.getCurrentPosition()
                    / duration : 0;
            Log.e(currentProgress + "% play", percent + " buffer");
        }
    }

    /**
     * 自定义接口，用于回调
     */
    public interface UpdatePlayProgress {
        public void updateProgress(int allTime, int currentTime);

        public void completeProgress();
    }

    /**
     * 控制拖动条
     */
    class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {
        int progress;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            if (mediaPlayer == null)
                return;
            // Converts bar units to milliseconds, e.g. progress 50, max 100, duration 180000 gives
            // 90000. The timer's setProgress lands here too, and is not reported.
            this.progress = progress * mediaPlayer.getDuration()
                    / seekBar.getMax();
            Log.d("TestData", "progress is " + this.progress);
            // allTime of -1 marks an update that came from the seek bar, not from playback.
            if (fromUser)
                mPlayProgressInter.updateProgress(-1, this.progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Seeks to the position last computed in onProgressChanged.
            if (mediaPlayer != null)
                mediaPlayer.seekTo(progress);
        }

    }

}
