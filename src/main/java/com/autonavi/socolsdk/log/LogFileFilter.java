/*
 * Decides which files in a log directory are stale: the name must end in ".txt" and its stem must
 * parse as a time more than 48 hours in the past. The filter type picks the stem's date pattern.
 * The upload type also rejects names starting with the error prefix.
 */
package com.autonavi.socolsdk.log;

import java.io.File;
import java.io.FilenameFilter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * @ Description: 文件名称过滤器
 */
public class LogFileFilter implements FilenameFilter {


    public static final int FILTER_INSTALL_LOG = 1;
    public static final int FILTER_UPLOAD_LOG = 2;

    /**
     * Only FILTER_INSTALL_LOG selects the day-only pattern; any other value, including
     * FILTER_UPLOAD_LOG, uses the second-resolution pattern.
     */
    private int mFilterType;

    SimpleDateFormat mFormat;

    public LogFileFilter(int filterType) {
        this.mFilterType = filterType;
        if (filterType == FILTER_INSTALL_LOG) {
            mFormat = new SimpleDateFormat("yyyy-MM-dd");
        } else {
            mFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        }
    }

    @Override
    public boolean accept(File dir, String filename) {

        String lowerCaseFileName = filename.toLowerCase();

        // The suffix test ignores case, so ".TXT" also passes.
        if (!lowerCaseFileName.endsWith(LogManager.UPLOAD_SUFFIX)) {
            return false;
        }

        if (mFilterType == FILTER_UPLOAD_LOG) {
            // This prefix test is case-sensitive, unlike the suffix test above.
            if (filename.startsWith(LogManager.UPLOAD_PREFIX)) { // 上传日志过滤器
                return false;
            }
        }
        // Drops the last four characters, the length of ".txt", leaving the timestamp stem to
        // parse.
        String time = filename.substring(0, filename.length() - 4);
        Date date = null;
        try {
            // A stem that fails to parse leaves date null, so the file is rejected rather than
            // deleted.
            date = mFormat.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (date != null) {
            long when = date.getTime();
            long currentTimeMillis = System.currentTimeMillis();
            long deltaMillis = currentTimeMillis - when;
            // 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms. A file stamped 49 hours ago passes; one
            // stamped 47 hours ago does not.
            if (deltaMillis > 2 * 24 * 60 * 60 * 1000L) {
                return true;
            }
        }

        return false;
    }
}
