Material{
  Name: "brick"
  DoubleSided: 0
  Opacity: 1.0
  Glossiness: 0.5
  SpecularLevel: 20.0
  Emissive: 0.0 0.0 0.0
  Ambient: 0.1 0.1 0.1
  Diffuse: 0.8 0.6 0.4
  Specular: 1.0 1.0 1.0
  Textures: 1
  Texture: "Diffuse" "brick.png"
}
Material{
  Name: "plain"
  DoubleSided: 1
  Opacity: 0.5
  Glossiness: 0.2
  SpecularLevel: 10.0
  Emissive: 0.0 0.0 0.0
  Ambient: 0.2 0.2 0.2
  Diffuse: 0.3 0.3 0.9
  Specular: 0.5 0.5 0.5
  Textures: 0
}
MultiMaterial{
  Name: "multi"
  NumSubMaterials: 2
  SubMaterial: "brick"
  SubMaterial: "plain"
}
Light{
  Name: "lamp"
  ParentName: "root"
  LocalMatrix:
1 0 0
0 1 0
0 0 1
4 5 6
  Type: "LIGHT_OMNI"
  Color: 0.9 0.2 0.7
  Direction: 0 -1 0
  Intensity: 1.0
  SpotInnerAngle: 30.0
  SpotOuterAngle: 45.0
  ProjectionMap: "none"
  DecayType: "none"
  DecayRadius: 100.0
  ShadowColor: 0 0 0
  ShadowDensity: 1.0
}
Camera{
  Name: "cam"
  ParentName: "root"
  LocalMatrix:
1 0 0
0 1 0
0 0 1
0 -10 2
  Type: "TARGET"
  FOV: 45.0
  Near: 1.0
  Far: 1000.0
  Direction: 0 1 0
  TargetName: "cam.Target"
  TargetParentName: "root"
  LocalMatrix:
1 0 0
0 1 0
0 0 1
0 0 0
}
Helper{
  Name: "dummy"
  ParentName: "root"
  LocalMatrix:
1 0 0
0 1 0
0 0 1
7 8 9
}
Mesh{
  Name: "floor"
  ParentName: "root"
  LocalMatrix:
1 0 0
0 1 0
0 0 1
0 0 0
  Material: "brick"
  NumTexChannels: 1
  Triangles: 1
0 1 2 0
  Vertices: 3
0 0 0 0 0 1 0 1 1 1 0 0
1 2 3 4 0 1 0 1 1 1 1 0
2 0 0 1 0 1 0 1 1 1 0 1
}
Mesh{
  Name: "mirror"
  ParentName: "dummy"
  LocalMatrix:
-1 0 0
0 1 0
0 0 1
0 0 0
  Material: "multi"
  NumTexChannels: 1
  Triangles: 2
0 1 2 0
1 3 2 1
  Vertices: 4
0 0 0 0 0 1 0 1 1 1 0 0
1 1 0 0 0 1 0 1 1 1 1 0
2 0 0 1 0 1 0 1 1 1 0 1
3 1 0 1 0 1 0 1 1 1 1 1
}
