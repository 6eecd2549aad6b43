package app;

public class MslNode extends TreeNode<MslPayload, MslNode>
{
}
