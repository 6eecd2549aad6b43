package io.project;

public interface IRvProject
{
}
