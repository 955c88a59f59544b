/*
 * Loads a track from a comma-separated text file into a list of Node points. The header row is
 * skipped, and each later row gives x and y from its second and third fields divided by 3600,
 * speed from the fifth and bearing from the sixth, after stripping double quotes. The constructor
 * only resolves the path, and readGUIJInode rereads the file on every call.
 */
package com.autonavi.socolsdk.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TestReadFile {

    private String filename;
    java.io.File file = null;

    /**
     * Only stores the path. If nothing exists at that path, the folders above it are created.
     */
    public TestReadFile(String filename) {
        this.filename = filename;
        file = new File(this.filename);
        // For a bare file name getParentFile() returns null, and the resulting
        // NullPointerException is swallowed by the catch below.
        if (!file.exists()) {
            try {
                //按照指定的路径创建所在的文件夹
                file.getParentFile().mkdirs();
            } catch (Exception e) {
            }
        }
    }

    public List<Node> readGUIJInode() {

        List<Node> guiji = new ArrayList<Node>();

        // A missing or unreadable file throws an IOException, which is caught below, so the method
        // returns an empty list.
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            String line;
            line = in.readLine(); // Drop the field names
            while ((line = in.readLine()) != null) {
                // A row with fewer than six fields throws ArrayIndexOutOfBoundsException, and a
                // non-numeric field throws NumberFormatException. Neither is an IOException, so
                // both propagate to the caller, once the reader is closed.
                String[] list = line.split(",");

                // Quotes are removed before parsing, so a field "\"432000\"" gives 432000 / 3600 =
                // 120.0.
                double x = Double.valueOf(list[1].replace("\"", "")) / 3600;
                double y = Double.valueOf(list[2].replace("\"", "")) / 3600;
                double bearing = Double.valueOf(list[5].replace("\"", ""));

                Node node = new Node(x, y, bearing);
                node.setSpeed(Double.valueOf(list[4].replace("\"", "")));

                // virtual is set to 0 just before the check, so every row that parses is added.
                node.setVirutal(0);

                if (node.getVirutal() == 0) {
                    guiji.add(node);
                }
            }

            // Logs how many points were kept.
            Log.i("latandlog", "MainActivity.guijiList.size():" + guiji.size());

            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return guiji;
    }

    /**
     * Point holder; x, y and bearing are public fields and also have accessors, so both routes
     * read and write the same values. readGUIJInode leaves id and time null.
     */
    public static class Node {
        private String id;
        private int virutal;
        private double speed;
        private String time;
        public double x;
        public double y;
        public double bearing;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public int getVirutal() {
            return virutal;
        }

        public void setVirutal(int virutal) {
            this.virutal = virutal;
        }

        public double getSpeed() {
            return speed;
        }

        public void setSpeed(double speed) {
            this.speed = speed;
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public double getBearing() {
            return bearing;
        }

        public void setBearing(double bearing) {
            this.bearing = bearing;
        }

        private boolean isNewRoad;

        /**
         * Argument order is x, isNewRoad, y, unlike the other constructor; bearing stays 0.0.
         */
        public Node(double x, boolean isNewRoad, double y) {
            this.x = x;
            this.isNewRoad = isNewRoad;
            this.y = y;
        }

        public boolean isNewRoad() {
            return isNewRoad;
        }

        public void setNewRoad(boolean isNewRoad) {
            this.isNewRoad = isNewRoad;
        }

        public double getX() {
            return x;
        }

        public void setX(double x) {
            this.x = x;
        }

        public double getY() {
            return y;
        }

        public void setY(double y) {
            this.y = y;
        }

        /**
         * Used by readGUIJInode; isNewRoad is false and speed is 0.0 until set.
         */
        public Node(double x, double y, double bearing) {
            this.x = x;
            this.y = y;
            this.bearing = bearing;
        }
    }

}
