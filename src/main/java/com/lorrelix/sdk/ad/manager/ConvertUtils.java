/*
 * Translates the apk manager's integer codes into Status and Action values and classifies
 * responses by pairing the request's action with the reported event. actionNormal goes the other
 * way: from a status it picks the PackageManager call a tap should make.
 */
package com.lorrelix.sdk.ad.manager;

import com.lorrelix.apkmanager.core.Event;
import com.lorrelix.apkmanager.core.Response;
import com.lorrelix.apkmanager.manager.Action;
import com.lorrelix.apkmanager.manager.Status;
import com.lorrelix.sdk.ad.bean.AppMeta;

public class ConvertUtils {

    /**
     * 1 -> downloadable
     * 2 -> updatable
     * 4 -> pending
     * 8 -> downloading
     * 16 -> pause
     * 32 -> failed
     * 64 -> downloaded
     * 128 -> installed
     * other -> failed
     */
    public static Status statusConvert(int status) {
        Status newStatus;
        // Only the single-bit codes are known; a combined value such as 3, or 0, falls to the
        // default and reads as FAILED.
        switch (status) {
            case 1:
                newStatus = Status.DOWNLOADABLE;
                break;
            case 2:
                newStatus = Status.UPDATABLE;
                break;
            case 4:
                newStatus = Status.PENDING;
                break;
            case 8:
                newStatus = Status.DOWNLOADING;
                break;
            case 16:
                newStatus = Status.PAUSE;
                break;
            case 32:
                newStatus = Status.FAILED;
                break;
            case 64:
                newStatus = Status.DOWNLOADED;
                break;
            case 128:
                newStatus = Status.INSTALLED;
                break;
            default:
                newStatus = Status.FAILED;
        }

        return newStatus;
    }

    /**
     * Returns false and calls nothing for a status with no matching step; otherwise it makes one
     * manager call with app and pos. Example: a DOWNLOADING app is paused and a PAUSE one resumed,
     * so repeated taps toggle between the two.
     */
    public static boolean actionNormal(PackageManager manager, AppMeta app, Status status, String pos) {
        switch (status) {
            case PAUSE:
                manager.resume(app, pos);
                break;
            case FAILED:
                manager.retry(app, pos);
                break;
            case PENDING:
            case DOWNLOADING:
            case START:
                manager.pause(app, pos);
                break;
            case DOWNLOADED:
                manager.install(app, pos);
                break;
            case UPDATABLE:
            case DOWNLOADABLE:
                manager.download(app, pos);
                break;
            // Apps already installed, and H5 ones, are opened rather than downloaded.
            case H5:
            case INSTALLED:
                manager.open(app, pos);
                break;
            default:
                return false;
        }
        return true;
    }
    
    /**
     * Codes are powers of two from 1 to 512; anything else, such as 0 or 3, becomes UPDATE_UI,
     * which no predicate here tests for.
     */
    public static Action actionConvert(int action) {
        Action newAction;
        switch (action) {
            case 1:
                newAction = Action.DOWNLOAD;
                break;
            case 2:
                newAction = Action.CACHE;
                break;
            case 4:
                newAction = Action.INSTALL;
                break;
            case 8:
                newAction = Action.CANCEL;
                break;
            case 16:
                newAction = Action.PAUSE;
                break;
            case 32:
                newAction = Action.RESUME;
                break;
            case 64:
                newAction = Action.OPEN;
                break;
            case 128:
                newAction = Action.RETRY;
                break;
            case 256:
                newAction = Action.UNINSTALL;
                break;
            case 512:
                newAction = Action.DELETE;
                break;
            default:
                newAction = Action.UPDATE_UI;
        }

        return newAction;
    }


    /**
     * Reads the action code from the request the response answers, not from the response itself.
     */
    private static Action getAction(Response response) {
        return actionConvert(response.request.action());
    }

    /**
     * Every predicate needs isValid first, then matches both action and event, so a DOWNLOAD event
     * from a RESUME request is not a start.
     */
    public static boolean isStartDownload(Response response) {
        return response.isValid
                && getAction(response) == Action.DOWNLOAD
                && response.event() == Event.DOWNLOAD;
    }

    /**
     * Counts any finished download except a cache fetch, so for one response this and
     * isCacheSucceed are never both true.
     */
    public static boolean isDownloadSucceed(Response response) {
        return response.isValid
                && getAction(response) != Action.CACHE
                && response.event() == Event.DOWNLOAD_SUCCEED;
    }

    public static boolean isInstall(Response response) {
        return response.isValid
                && getAction(response) == Action.INSTALL
                && response.event() == Event.INSTALL;
    }

    public static boolean isInstalledSucceed(Response response) {
        return response.isValid
                && getAction(response) == Action.INSTALL
                && response.event() == Event.INSTALL_SUCCEED;
    }

    public static boolean isCacheSucceed(Response response) {
        return response.isValid
                && getAction(response) == Action.CACHE
                && response.event() == Event.DOWNLOAD_SUCCEED;
    }


    public static boolean isPause(Response response) {
        return response.isValid
                && getAction(response) == Action.PAUSE
                && response.event() == Event.PAUSE;
    }

    public static boolean isContinue(Response response) {
        return response.isValid
                && getAction(response) == Action.RESUME
                && response.event() == Event.RESUME;
    }

    /**
     * Uses the reported status instead of the action; since unknown codes convert to FAILED, a
     * FAILED event with any unlisted status also passes.
     */
    public static boolean isFailed(Response response) {
        return response.isValid
                && statusConvert(response.status()) == Status.FAILED
                && response.event() == Event.FAILED;
    }


}
