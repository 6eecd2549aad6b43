package app;

public interface ITreeNode<P, N extends ITreeNode<P, N>>
{
}
