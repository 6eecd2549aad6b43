package cysabex;

public interface IRvDF {
}
