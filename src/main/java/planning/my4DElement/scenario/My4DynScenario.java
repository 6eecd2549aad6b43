package planning.my4DElement.scenario;

public class My4DynScenario extends My4DynElement
{
}
