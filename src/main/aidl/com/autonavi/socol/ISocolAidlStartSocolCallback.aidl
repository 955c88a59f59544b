package com.autonavi.socol;

interface ISocolAidlStartSocolCallback {
}
