package io;

public interface IRvTextComponent {
}
