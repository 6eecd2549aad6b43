package io.workorder;

record BytesForNodes() {
}
