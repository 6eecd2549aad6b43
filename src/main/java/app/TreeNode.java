package app;

public abstract class TreeNode<P, N extends TreeNode<P, N>> implements ITreeNode<P, N>
{
}
