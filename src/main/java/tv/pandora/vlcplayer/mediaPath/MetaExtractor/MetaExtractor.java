/*
 * Runs metadata-extraction and thumbnail jobs on two static thread pools and tracks named groups
 * of extraction jobs, so that begin, progress and end messages are sent per group. A caller opens
 * a group with startGroup, adds jobs with addMetaTask, and closes it with finishGroup. Each
 * finished job reports through internal_groupFinish, which updates the counters and ends the group
 * once it is marked finished and every requested job has reported. Group state lives in one static
 * map, and all access to it synchronizes on that map.
 */
package tv.pandora.vlcplayer.mediaPath.MetaExtractor;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.Data;
import tv.pandora.vlcplayer.mediaPath.PluginMessages;

public class MetaExtractor {
    private static final LinkedBlockingQueue<Runnable> threadQueue = new LinkedBlockingQueue<>();
    /**
     * With an unbounded queue, ThreadPoolExecutor adds threads beyond the core count only when the
     * queue refuses a task, so each pool here runs at most 3 threads.
     */
    private static final ThreadPoolExecutor threadPool = new ThreadPoolExecutor(3, 5, 50L, TimeUnit.MILLISECONDS, threadQueue);
    private static final LinkedBlockingQueue<Runnable> thumbThreadQueue = new LinkedBlockingQueue<>();
    private static final ThreadPoolExecutor thumbThreadPool = new ThreadPoolExecutor(3, 4, 50L, TimeUnit.SECONDS, thumbThreadQueue);
    /**
     * Static, so groups are shared across all MetaExtractor instances that use the same key.
     */
    private static final Map<String, GroupData> threadGroup = new HashMap<>();
    private final Context context;

    /**
     * Drops only tasks still waiting in the queues; tasks that are already running carry on and
     * still report back.
     */
    public void clearThreadPool() {
        for(Runnable runnable : threadQueue){
            threadPool.remove(runnable);
            threadQueue.remove(runnable);
        }
        threadQueue.clear();

        for(Runnable runnable : thumbThreadQueue){
            thumbThreadPool.remove(runnable);
            thumbThreadQueue.remove(runnable);
        }
        thumbThreadQueue.clear();
    }

    @Data
    class GroupData {
        private final boolean isSendProgress;
        /**
         * Expected job count; it serves as a floor for the progress denominator so early progress
         * is not overstated.
         */
        private int predict;
        private int requestCnt = 0;
        private int finishCnt = 0;
        private int progress = 0;
        private boolean finished;
        /**
         * Whether the most recent progress message sent for this group was 100.
         */
        private boolean _100percentSent = false;

        public GroupData(int predict, boolean isSendProgress) {
            this.predict = predict;
            this.finished = false;
            this.isSendProgress = isSendProgress;
        }

    }

    public MetaExtractor(Context context) {
        this.context = context;
    }

    public void startGroup(String key, Number predict, boolean isSendProgress) {
        if(key == null || key.isEmpty()) return;
        synchronized(threadGroup) {
            // A repeated startGroup with the same key is ignored, so the group keeps its counters
            // and no second begin message is sent.
            if(!threadGroup.containsKey(key)) {
                threadGroup.put(key, new GroupData(predict.intValue(), isSendProgress));
                PluginMessages.sendBeginMetaExtract(key);
            }
        }
    }

    public void finishGroup(String key) {
        if(key == null || key.isEmpty()) return;
        synchronized(threadGroup) {
            GroupData groupData = threadGroup.get(key);
            if(groupData == null) return;
            groupData.setFinished(true);

            // Ends the group at once if it has no jobs or all of them have already reported;
            // otherwise the last job's callback ends it.
            if(groupData.getRequestCnt() == 0 || groupData.getRequestCnt() == groupData.getFinishCnt()) {
                if(!groupData.is_100percentSent()) {
                    PluginMessages.sendMetaProgress(key, 100);
                }
                PluginMessages.sendEndMetaExtract(key);
                removeGroup(key);
            }
        }
    }

    public void addMetaTask(String thumbnailRoot, String groupKey, String id, String path, int fixedWidth) {
        boolean submited = false;
        if(groupKey != null && !groupKey.isEmpty()) {
            synchronized (threadGroup) {
                GroupData groupData = threadGroup.get(groupKey);
                if(groupData != null){
                    submited = true;
                    // Incremented under the lock before submitting, so a fast callback can never
                    // see finishCnt run ahead of requestCnt.
                    groupData.setRequestCnt(groupData.getRequestCnt() + 1);
                    threadPool.submit(new MetaExtractTask(context, thumbnailRoot, groupKey, id, path, fixedWidth, internal_groupFinish));
                }
            }
        }

        // A missing, empty or unknown group key still runs the job, but it is not counted toward
        // any group.
        if(!submited) {
            threadPool.submit(new MetaExtractTask(context, thumbnailRoot, groupKey, id, path, fixedWidth, internal_noGroupFinish));
        }
    }

    public void addThumbnailTask(long id, String videoPath, String thumbnailFilePath, int width, int height, Integer position) {
        thumbThreadPool.submit(new ThumbnailTask(context, id, videoPath, thumbnailFilePath, width, height, position));
    }

    private void removeGroup(String key) {
        synchronized(threadGroup) {
            threadGroup.remove(key);
        }
    }

    public MetaExtractTask.IMetaExtractFinish internal_groupFinish = (result, meta, groupKey, id, path) -> {
        synchronized(threadGroup) {
            GroupData groupData = threadGroup.get(groupKey);
            groupData.setFinishCnt(groupData.getFinishCnt() + 1);
            // With predict 10, 3 requests and 2 finished, progress is 2/10 = 20; if requests grow
            // to 12 with 6 finished, it becomes 6/12 = 50.
            int progressData = (int)((double)groupData.getFinishCnt() / Math.max(groupData.getPredict(), groupData.getRequestCnt()) * 100);
            groupData.setProgress(progressData);
            PluginMessages.sendMetaProgress(groupKey, progressData);
            meta.put("groupKey", groupKey);
            // The flag is overwritten on each callback, so only the latest progress decides
            // whether the group's end sends 100 first.
            groupData.set_100percentSent(progressData == 100);
            PluginMessages.sendExtractedMeta(id, result, meta);

            // Completes here only if finishGroup has already been called and every requested job
            // has reported; otherwise finishGroup completes the group later.
            if(groupData.isFinished() && groupData.getRequestCnt() == groupData.getFinishCnt()){
                if(!groupData.is_100percentSent()) {
                    PluginMessages.sendMetaProgress(groupKey, 100);
                }
                PluginMessages.sendEndMetaExtract(groupKey);
                removeGroup(groupKey);
            }
        }
    };

    /**
     * Forwards the result only, with no counting or progress messages.
     */
    public MetaExtractTask.IMetaExtractFinish internal_noGroupFinish = (result, meta, groupKey, id, path) -> {
        PluginMessages.sendExtractedMeta(id, result, meta);
    };
}
